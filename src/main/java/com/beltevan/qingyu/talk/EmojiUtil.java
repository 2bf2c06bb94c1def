/*
 * Turns emoji codes such as "/笑" in text into inline image spans. getEmojiList lazily fills two
 * static tables mapping each code to a drawable name: a main list of 28 entries, which is the only
 * one it returns, and an extra list of 22. dealExpression looks codes up in both, so getEmojiList
 * must run before any conversion or the lists are null. getExpressionString is the entry point: it
 * compiles the caller's pattern, usually EMOJIREX, and applies the spans.
 */
package com.beltevan.qingyu.talk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.beltevan.qingyu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {
	public EmojiUtil() {

	}

	/**
	 * Alternation of every display name in both tables; when this is the pattern, a code left out
	 * here is never matched, so keep it in step with the lists.
	 */
	public static final String EMOJIREX = "/大笑|/小笑|/笑|/开心|/眨眼|/花痴|/飞吻|/亲亲|/呆|/嗯|/嘿嘿|/调皮|/大调皮|/不开心|/得意|/大汗|/苦恼|/失落|/焦急|/小汗|/大冷|/冷|/皱眉|/鼻涕|/大哭|/小哭|/困|/吓|/平常|/酣睡|/口罩|/棒|/不棒|/OK|/打你|/耶|/嗨|/鼓掌|/太阳|/雨|/云|/雪人|/月亮|/闪电|/黄心|/外星人|/蓝心|/绿心|/红心|/心碎";
	static List<EmojiInfo> mEmojiList = null;
	static List<EmojiInfo> mExternEmojiList = null;

	public static List<EmojiInfo> getEmojiList() {
		// Both lists are built together on the first call, so a non-null main list means the extra
		// list exists too.
		if (mEmojiList != null) {
			return mEmojiList;
		}
		mEmojiList = new ArrayList<EmojiInfo>();
		// 目前使用的表情
		mEmojiList.add(new EmojiInfo("emoji_360", "/大笑"));
		mEmojiList.add(new EmojiInfo("emoji_85", "/小笑"));
		mEmojiList.add(new EmojiInfo("emoji_86", "/笑"));
		mEmojiList.add(new EmojiInfo("emoji_359", "/开心"));
		mEmojiList.add(new EmojiInfo("emoji_344", "/眨眼"));
		mEmojiList.add(new EmojiInfo("emoji_95", "/花痴"));
		mEmojiList.add(new EmojiInfo("emoji_363", "/飞吻"));
		mEmojiList.add(new EmojiInfo("emoji_362", "/亲亲"));
		mEmojiList.add(new EmojiInfo("emoji_352", "/呆"));
		mEmojiList.add(new EmojiInfo("emoji_349", "/嗯"));
		mEmojiList.add(new EmojiInfo("emoji_343", "/嘿嘿"));
		mEmojiList.add(new EmojiInfo("emoji_94", "/调皮"));
		mEmojiList.add(new EmojiInfo("emoji_348", "/大调皮"));
		mEmojiList.add(new EmojiInfo("emoji_353", "/不开心"));
		mEmojiList.add(new EmojiInfo("emoji_341", "/得意"));
		mEmojiList.add(new EmojiInfo("emoji_97", "/大汗"));
		mEmojiList.add(new EmojiInfo("emoji_342", "/苦恼"));
		mEmojiList.add(new EmojiInfo("emoji_87", "/失落"));
		mEmojiList.add(new EmojiInfo("emoji_346", "/焦急"));
		mEmojiList.add(new EmojiInfo("emoji_340", "/小汗"));
		mEmojiList.add(new EmojiInfo("emoji_354", "/大冷"));
		mEmojiList.add(new EmojiInfo("emoji_350", "/冷"));
		mEmojiList.add(new EmojiInfo("emoji_345", "/皱眉"));
		mEmojiList.add(new EmojiInfo("emoji_358", "/鼻涕"));
		mEmojiList.add(new EmojiInfo("emoji_356", "/大哭"));
		mEmojiList.add(new EmojiInfo("emoji_357", "/小哭"));
		mEmojiList.add(new EmojiInfo("emoji_355", "/困"));
		mEmojiList.add(new EmojiInfo("emoji_96", "/吓"));

		mExternEmojiList = new ArrayList<EmojiInfo>();
		mExternEmojiList.add(new EmojiInfo("emoji_88", "/平常"));
		mExternEmojiList.add(new EmojiInfo("emoji_347", "/酣睡"));
		mExternEmojiList.add(new EmojiInfo("emoji_351", "/口罩"));
		mExternEmojiList.add(new EmojiInfo("emoji_13", "/棒"));
		mExternEmojiList.add(new EmojiInfo("emoji_372", "/不棒"));
		mExternEmojiList.add(new EmojiInfo("emoji_371", "/OK"));
		mExternEmojiList.add(new EmojiInfo("emoji_12", "/打你"));
		mExternEmojiList.add(new EmojiInfo("emoji_16", "/耶"));
		mExternEmojiList.add(new EmojiInfo("emoji_17", "/嗨"));
		mExternEmojiList.add(new EmojiInfo("emoji_370", "/鼓掌"));
		mExternEmojiList.add(new EmojiInfo("emoji_73", "/太阳"));
		mExternEmojiList.add(new EmojiInfo("emoji_74", "/雨"));
		mExternEmojiList.add(new EmojiInfo("emoji_72", "/云"));
		mExternEmojiList.add(new EmojiInfo("emoji_71", "/雪人"));
		mExternEmojiList.add(new EmojiInfo("emoji_75", "/月亮"));
		mExternEmojiList.add(new EmojiInfo("emoji_150", "/闪电"));
		mExternEmojiList.add(new EmojiInfo("emoji_306", "/黄心"));
		mExternEmojiList.add(new EmojiInfo("emoji_101", "/外星人"));
		mExternEmojiList.add(new EmojiInfo("emoji_304", "/蓝心"));
		mExternEmojiList.add(new EmojiInfo("emoji_305", "/绿心"));
		mExternEmojiList.add(new EmojiInfo("emoji_33", "/红心"));
		mExternEmojiList.add(new EmojiInfo("emoji_34", "/心碎"));
		return mEmojiList;

	}

	/*
	 * 把表情符号转换成图标，从 start 位置开始处理
	 */
	public static void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start)
			throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		// Each call converts at most one match, the first one at or after start that resolves to a
		// drawable, and then recurses from its end; matches with no resource are passed over and
		// the loop tries the next.
		while (matcher.find()) {
			String key = matcher.group();
			// The matcher rescans from index 0 on every recursive call, so matches already handled
			// are skipped here.
			if (matcher.start() < start) {
				continue;
			}
			String value = "";
			for (int i = 0; i < mEmojiList.size(); i++) {
				// Lookup is case sensitive, so a text like "/ok" matched under a case-insensitive
				// pattern finds no entry in either list.
				if (mEmojiList.get(i).getDisplayName().equals(key)) {
					value = mEmojiList.get(i).getSrcName();
					break;
				}
			}
			if (TextUtils.isEmpty(value)) {
				for (int i = 0; i < mExternEmojiList.size(); i++) {
					if (mExternEmojiList.get(i).getDisplayName().equals(key)) {
						value = mExternEmojiList.get(i).getSrcName();
						break;
					}
				}

			}

			// Resolves the drawable by name at run time; 0 means no such resource exists, and the
			// match is left as plain text.
			int resId = context.getResources().getIdentifier(value, "drawable",
					context.getPackageName());
			if (resId != 0) {

				Bitmap bitmap = null;
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						resId);
				Drawable mDrawable = new BitmapDrawable(context.getResources(),
						bitmap);
				int width = context.getResources().getDimensionPixelSize(
						R.dimen.pl_emoji);
				// The icon is square, sized by the pl_emoji dimension; a non-positive size is
				// clamped to 0 on both sides.
				int height = width;
				if (width <= 0) {
					width = 0;
				}
				if (height <= 0) {
					height = 0;
				}
				mDrawable.setBounds(0, 0, width, height);
				ImageSpan span = new ImageSpan(mDrawable);
				int end = matcher.start() + key.length();

				// Example: in "a/笑b/云" the first pass covers 1..3 and recurses with start 3; the
				// second pass skips "/笑" and covers "/云" at 4..6, and since 6 equals the length no
				// further call is made.
				spannableString.setSpan(span, matcher.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				if (end < spannableString.length()) {
					dealExpression(context, spannableString, patten, end);
				}
				// The recursive call has already handled the rest of the text, so continuing here
				// would process the same matches again and add duplicate spans.
				break;
			}

		}
	}

	/**
	 * * 得到一个SpanableString对象，通过传入的字符串,并进行正则判断
	 */
	public static SpannableString getExpressionString(Context context,
			String str, String zhengze) {
		SpannableString spannableString = new SpannableString(str);
		// CASE_INSENSITIVE affects only matching, not the table lookup that follows.
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		// Any exception, including one from unset tables, is logged, and the text is returned with
		// whatever spans were set before it.
		try {
			dealExpression(context, spannableString, sinaPatten, 0);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

}
