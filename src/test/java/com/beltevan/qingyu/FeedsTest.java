/*
 * Robolectric tests for the discover tab's entries, the square of topics and the friend circle,
 * run against an in-process server whose Store is seeded directly. logIn empties the store's
 * topics and circles, then signs in a new user kept in the static user field. It then starts the
 * app from its welcome screen and switches to the discover tab. The seeding helpers and the
 * assertions rely on that user, so logIn must come first. Tests drive lists through
 * adapter-rendered rows, simulated pulls and started-activity intents, and check the store after
 * each add or delete.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.gkht.GKHTAddFinalActivity;
import com.beltevan.qingyu.gkht.GKHTInfoFinalActivity;
import com.beltevan.qingyu.gkht.GKHTsFinalActivity;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.qyb.QYBsFinalActivity;
import com.beltevan.qingyu.roam.RoamActivity;
import com.beltevan.qingyu.roam.RoamMapActivity;
import com.beltevan.qingyu.server.FeedsApi;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.tl.TLsActivity;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.view.activity.FriendsCircleAddFinalActivity;
import com.beltevan.qingyu.view.activity.GroupsFinalActivity;
import com.beltevan.qingyu.view.activity.HYQFinalActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.activity.WelcomeActivity;
import com.beltevan.qingyu.view.activity.YYYFinalActivity;
import com.beltevan.qingyu.xy.XYsFinalActivity;
import com.beltevan.qingyu.xz.XZActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The feeds of the discover tab: its entries, the square's topics (lists, adding, a topic's page
 * with its comments) and the friend circle.
 */
public class FeedsTest extends AppTestBase {
	/** The user that logIn signed in. */
	private static Store.User user;

	/**
	 * Under the store's lock, it returns what store.add gives back, and callers use that user and
	 * its uid.
	 */
	private static Store.User newUser(String name) {
		Store.User other = new Store.User();
		other.phone = AccountTest.newPhone();
		other.password = "secret1";
		other.name = name;
		synchronized (server.store) {
			return server.store.add(other);
		}
	}

	/** Signs a new user in through the login screen and starts the app from the launcher. */
	private static MainFinalActivity logIn() {
		// Topics and circles are emptied so each test's counts and first rows come only from what
		// that test seeds.
		synchronized (server.store) {
			server.store.topics.clear();
			server.store.circles.clear();
		}
		user = newUser("用户");
		// The uid suffix gives the signed-in user's name a per-user form, which tests compare with
		// the names that rows show.
		user.name += user.uid;
		// The login screen that the login call returns is finished once sign-in is done.
		AccountTest.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), user.phone, "secret1").finish();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// One second of looper time lets the welcome screen run its posted work and start the main
		// screen, which next then picks up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		MainFinalActivity main = next(welcome, MainFinalActivity.class);
		main.findViewById(R.id.radio_fx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static FeedsApi.Topic topic(Store.User author, String title, long time) {
		FeedsApi.Topic topic = new FeedsApi.Topic();
		// The id equals the time, so seeded topics need distinct times to have distinct ids.
		topic.topicid = time;
		topic.uid = author.uid;
		topic.title = title;
		topic.content = "关于" + title;
		topic.time = time;
		synchronized (server.store) {
			server.store.topics.add(topic);
		}
		return topic;
	}

	/** A pull on a list from its top (down) or, scrolled to its end, from its bottom (up). */
	static void pull(PullToRefreshListView view, boolean down) {
		ListView list = view.getRefreshableView();
		// Selecting the first or last row puts the list at the end being pulled before the drag
		// starts.
		list.setSelection(down ? 0 : list.getCount() - 1);
		idle();
		long t = SystemClock.uptimeMillis();
		// The drag starts at mid-height and moves 300 px down or up over 100 ms of event time, as
		// a down, a move and an up.
		float from = view.getHeight() / 2f;
		float to = from + (down ? 300 : -300);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The text of a view in each row of a list, as its adapter shows it. */
	private static List<String> rows(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<>();
		// Header and footer views are left out, so index 0 is the first real row.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The row that a list shows at a position, scrolled into view. */
	private static View shown(ListView list, int position) {
		// Selecting the position and idling lays that row out as an actual child, whose index is
		// counted from the first visible position. It serves where a row must be a child of the
		// list, as for long clicks.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void eachEntryOfTheDiscoverTabOpensItsScreen() {
		MainFinalActivity main = logIn();
		// The two arrays are parallel: the i-th entry must open the i-th screen class.
		int[] entries = {R.id.tbr_hyq, R.id.tbr_yyy, R.id.tbr_fjqz, R.id.tbr_gzh, R.id.tbr_gkht, R.id.tbr_qyb,
				R.id.tbr_tl, R.id.tbr_xy, R.id.tbr_cz, R.id.tbr_my};
		Class<?>[] screens = {HYQFinalActivity.class, YYYFinalActivity.class, GroupsFinalActivity.class,
				RoamActivity.class, GKHTsFinalActivity.class, QYBsFinalActivity.class, TLsActivity.class,
				XYsFinalActivity.class, XZActivity.class, RoamMapActivity.class};
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			// getNextStartedActivity takes each started intent off the queue, so each pass sees
			// only its own click's intent.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// The gzh entry also passes its title and an AddressInfo extra.
			if (entries[i] == R.id.tbr_gzh) {
				assertEquals(main.getString(R.string.fx_gzh), intent.getStringExtra("titel"));
				assertTrue(intent.getSerializableExtra(AddressInfo.class.getName()) instanceof AddressInfo);
			}
		}
	}

	@Test
	public void theSquareListsTopicsByTimeGradeAndDistancePagesAndSearches() {
		MainFinalActivity main = logIn();
		Store.User other = newUser("王芳");
		long now = System.currentTimeMillis() / 1000;
		// Topics 话题0 to 话题11 are 100 to 89 s old, 热议 is 1000 s old and 楼下 2000 s old. By time,
		// 话题11 comes first and 楼下 last.
		for (int i = 0; i < 12; i++) {
			topic(other, "话题" + i, now - 100 + i);
		}
		FeedsApi.Topic talked = topic(other, "热议", now - 1000);
		FeedsApi.Comment comment = new FeedsApi.Comment();
		comment.uid = user.uid;
		comment.contents = "好";
		talked.comments.add(comment);
		Store.User neighbour = newUser("近邻");
		topic(neighbour, "楼下", now - 2000);
		// The signed-in user stands at 30.0, 120.0. 近邻 is 0.001° of latitude away (about 0.11 km)
		// and 王芳 0.1° away (about 11.1 km), so by distance 楼下 comes first.
		synchronized (server.store) {
			server.store.locations.put(user.uid, new double[] {30.0, 120.0});
			server.store.locations.put(other.uid, new double[] {30.1, 120.0});
			server.store.locations.put(neighbour.uid, new double[] {30.001, 120.0});
		}

		main.findViewById(R.id.tbr_gkht).performClick();
		GKHTsFinalActivity square = next(main, GKHTsFinalActivity.class);
		PullToRefreshListView view = (PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts);
		ListView list = view.getRefreshableView();
		// The first page holds ten of the fourteen topics.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("话题11", rows(list, R.id.tv_title).get(0));
		assertEquals("王芳", rows(list, R.id.tv_name).get(0));
		// 话题11's time is now − 100 + 11 = now − 89 seconds, shown in the dateformat43 pattern.
		assertEquals(new SimpleDateFormat(square.getString(R.string.dateformat43)).format(new Date((now - 89) * 1000)),
				rows(list, R.id.tv_time).get(0));

		// Pulling up at the end loads the remaining four, with 楼下, the oldest, at index 13.
		pull(view, false);
		waitUntil(() -> list.getAdapter().getCount() == 14);
		assertEquals("楼下", rows(list, R.id.tv_title).get(13));
		topic(other, "新话题", now + 1);
		// A topic added later (now + 1) appears after pulling down, which reloads only a first
		// page of ten.
		pull(view, true);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("新话题", rows(list, R.id.tv_title).get(0));

		square.findViewById(R.id.rb1).performClick();
		idle();
		// The list is looked up again after the tab switch rather than reusing list.
		ListView hot = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts)).getRefreshableView();
		waitUntil(() -> hot.getAdapter().getCount() == 10);
		// 热议 is the only topic with a comment, so it heads the hot tab with a count of 1.
		assertEquals("热议", rows(hot, R.id.tv_title).get(0));
		assertEquals("1", rows(hot, R.id.tv_comment_count).get(0));

		square.findViewById(R.id.rb3).performClick();
		idle();
		ListView near = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts)).getRefreshableView();
		waitUntil(() -> near.getAdapter().getCount() == 10);
		assertEquals("楼下", rows(near, R.id.tv_title).get(0));
		// After 楼下, every other topic is 王芳's at the same distance, and 新话题, the newest of them,
		// is next.
		assertEquals("新话题", rows(near, R.id.tv_title).get(1));

		((TitelCustom) square.findViewById(R.id.titelCustom)).img2_title_right.performClick();
		idle();
		// The search dialog's root is reached from its edit field. Searching 热议 leaves one row and
		// adds the term to the title.
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.edt).getRootView();
		((EditText) dialog.findViewById(R.id.edt)).setText("热议");
		dialog.findViewById(R.id.bottom_ok).performClick();
		waitUntil(() -> near.getAdapter().getCount() == 1);
		assertEquals(main.getString(R.string.fx_gkht) + "(热议)",
				((TitelCustom) square.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
	}

	@Test
	public void deleteAnOwnTopicFromTheList() {
		MainFinalActivity main = logIn();
		long now = System.currentTimeMillis() / 1000;
		// The own topic is newer (now + 10), so it is row 0 and 李雷's topic is row 1.
		FeedsApi.Topic mine = topic(user, "我的话题", now + 10);
		topic(newUser("李雷"), "别人的话题", now + 5);
		main.findViewById(R.id.tbr_gkht).performClick();
		GKHTsFinalActivity square = next(main, GKHTsFinalActivity.class);
		ListView list = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() >= 2);
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.tv_del).getVisibility());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_del).getVisibility());
		row.findViewById(R.id.tv_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !"我的话题".equals(rows(list, R.id.tv_title).get(0)));
		// The seeded topic object is gone from the store's list.
		assertFalse(server.store.topics.contains(mine));
	}

	/** A picture file, as a gallery hands it on. */
	static File picture() throws Exception {
		File picture = File.createTempFile("picture", ".png");
		// The source path is relative, so the tests must run with the module directory as the
		// working directory.
		Files.copy(Paths.get("src/main/res/drawable/head_default.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return picture;
	}

	/** Picks a picture in the app's picker (SelectPicPopupWindow), which hands it to the screen that opened it. */
	static void pickPicture(Activity screen) throws Exception {
		// The screen must just have started the picker for a result. The picker starts the
		// gallery, gets the file's URI back and finishes. Its result intent is then handed to the
		// screen together with the original request intent.
		Intent toPicker = shadowOf(screen).getNextStartedActivityForResult().intent;
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, toPicker).setup().get();
		picker.findViewById(R.id.btn_pick_photo).performClick();
		Intent toGallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void addAnAnonymousTopicWithAPicture() throws Exception {
		MainFinalActivity main = logIn();
		main.findViewById(R.id.tbr_gkht).performClick();
		GKHTsFinalActivity square = next(main, GKHTsFinalActivity.class);
		ListView list = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts)).getRefreshableView();
		idle();
		((TitelCustom) square.findViewById(R.id.titelCustom)).img_title_right.performClick();
		Intent toAdd = shadowOf(square).getNextStartedActivityForResult().intent;
		GKHTAddFinalActivity add = Robolectric.buildActivity(GKHTAddFinalActivity.class, toAdd).setup().get();
		assertEquals(square.getString(R.string.fx_fbht), ((TitelCustom) add.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		AccountTest.type(add, R.id.edt_titel, "周末去哪");
		AccountTest.type(add, R.id.edt_content, "想去爬山");
		((SwitchButton) add.findViewById(R.id.sb)).setChecked(true);
		GridView pictures = (GridView) add.findViewById(R.id.gridView_imgs);
		// The picture grid starts with one cell that opens the picker, and after one picture it
		// holds two cells.
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imageView).performClick();
		pickPicture(add);
		waitUntil(() -> pictures.getAdapter().getCount() == 2);

		((TitelCustom) add.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		waitUntil(add::isFinishing);
		// logIn emptied the topics, so the new topic is the only one, at index 0.
		FeedsApi.Topic stored = server.store.topics.get(0);
		// The switch turned on before sending is what marks the topic anonymous, and its row later
		// shows an empty name.
		assertEquals("1", stored.is_anonymity);
		assertEquals(1, stored.img.size());
		// The picture was uploaded, so its stored path is a key in the server's files.
		assertTrue(server.store.files.containsKey(stored.img.get(0)));
		shadowOf(square).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		idle();
		assertEquals("周末去哪", rows(list, R.id.tv_title).get(0));
		assertEquals("", rows(list, R.id.tv_name).get(0));
	}

	/** Opens the square from the discover tab and a topic from its list. */
	private static GKHTInfoFinalActivity openTopic(MainFinalActivity main, String title) {
		main.findViewById(R.id.tbr_gkht).performClick();
		GKHTsFinalActivity square = next(main, GKHTsFinalActivity.class);
		ListView list = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts)).getRefreshableView();
		waitUntil(() -> rows(list, R.id.tv_title).contains(title));
		int position = rows(list, R.id.tv_title).indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(square, GKHTInfoFinalActivity.class);
	}

	@Test
	public void aTopicsPageShowsItsCommentsPageByPageAndTakesOneWithPictures() throws Exception {
		MainFinalActivity main = logIn();
		Store.User other = newUser("韩梅梅");
		FeedsApi.Topic topic = topic(other, "春游", System.currentTimeMillis() / 1000);
		synchronized (server.store) {
			server.store.files.put("upload/seeded.jpg", new byte[] {1});
			for (int i = 0; i < 12; i++) {
				FeedsApi.Comment comment = new FeedsApi.Comment();
				// Comment i is i seconds older than the topic, so 评论0 is the newest. 评论11 is the
				// oldest and the only one with a picture.
				comment.contentsid = 100 + i;
				comment.uid = other.uid;
				comment.contents = "评论" + i;
				comment.time = topic.time - i;
				if (i == 11) {
					comment.img.add("upload/seeded.jpg");
				}
				topic.comments.add(comment);
			}
		}
		GKHTInfoFinalActivity page = openTopic(main, "春游");
		PullToRefreshListView view = (PullToRefreshListView) page.findViewById(R.id.pullToRefreshListView_topics);
		ListView list = view.getRefreshableView();
		// Eleven is the topic header plus a first page of ten comments. Child 0 is that header,
		// which shows the author, the content and the total of 12.
		waitUntil(() -> list.getAdapter().getCount() == 11 && "韩梅梅".equals(text(list.getChildAt(0), R.id.tv_name)));
		assertEquals("关于春游", text(list.getChildAt(0), R.id.tv_content));
		assertEquals("12", text(list.getChildAt(0), R.id.tv_comment_num));
		assertEquals("评论0", rows(list, R.id.tv_content).get(0));

		pull(view, false);
		// Pulling up adds the other two comments, giving 13 = header + 12; position 12 is 评论11
		// with its one picture.
		waitUntil(() -> list.getAdapter().getCount() == 13);
		View last = list.getAdapter().getView(12, null, list);
		assertEquals("评论11", text(last, R.id.tv_content));
		assertEquals(1, ((GridView) last.findViewById(R.id.gridView_imgs)).getAdapter().getCount());

		AccountTest.type(page, R.id.et_speak, "一起去");
		// Typing text makes the send button visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.bt_send).getVisibility());
		page.findViewById(R.id.toggleButton_add_img).performClick();
		GridView attached = (GridView) page.findViewById(R.id.gridView_talk_imgs);
		for (int n = 1; n <= 2; n++) {
			page.findViewById(R.id.bt_add_album).performClick();
			Intent toGallery = shadowOf(page).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, toGallery.getAction());
			shadowOf(page).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
			// n is copied because the lambda needs an effectively final value; each pick must add
			// one thumbnail.
			int count = n;
			waitUntil(() -> attached.getChildCount() == count);
		}

		page.findViewById(R.id.bt_send).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 14);
		// Position 1, right after the header, is the new comment, which was also put first in the
		// topic's stored comments.
		View mine = list.getAdapter().getView(1, null, list);
		assertEquals("一起去", text(mine, R.id.tv_content));
		assertEquals(user.name, text(mine, R.id.tv_name));
		assertEquals(2, ((GridView) mine.findViewById(R.id.gridView_imgs)).getAdapter().getCount());
		assertEquals("", ((EditText) page.findViewById(R.id.et_speak)).getText().toString());
		FeedsApi.Comment stored = topic.comments.get(0);
		assertEquals("一起去", stored.contents);
		assertTrue(server.store.files.containsKey(stored.img.get(0)));

		// Long-pressing another's comment must create no alert dialog, while long-pressing one's
		// own asks before deleting.
		shown(list, 2).performLongClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		shown(list, 1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 13);
		assertEquals("评论0", rows(list, R.id.tv_content).get(0));
		// The deletion removes the comment from the store too, leaving 12.
		assertEquals(12, topic.comments.size());
	}

	private static FeedsApi.Circle post(Store.User author, String content, long time) {
		FeedsApi.Circle post = new FeedsApi.Circle();
		// The circle id equals its time, as with topics.
		post.circleid = time;
		post.c_uid = author.uid;
		post.content = content;
		post.c_time = time;
		synchronized (server.store) {
			server.store.circles.add(post);
		}
		return post;
	}

	private static Store.User friend(String name) {
		Store.User friend = newUser(name);
		synchronized (server.store) {
			// The friend is recorded under the signed-in user's uid, so logIn must have run.
			Store.of(server.store.friends, user.uid).add(friend.uid);
		}
		return friend;
	}

	@Test
	public void theFriendCircleShowsFriendsPostsPageByPageAndANameOpensTheProfile() {
		MainFinalActivity main = logIn();
		Store.User friend = friend("小明");
		long now = System.currentTimeMillis() / 1000;
		// A stranger's post, though the newest, must not appear.
		post(newUser("陌生人"), "看不到", now);
		for (int i = 0; i < 11; i++) {
			post(friend, "动态" + i, now - 100 + i);
		}
		main.findViewById(R.id.tbr_hyq).performClick();
		HYQFinalActivity circle = next(main, HYQFinalActivity.class);
		PullToRefreshListView view = (PullToRefreshListView) circle.findViewById(R.id.pullToRefreshListView_userNews);
		ListView list = view.getRefreshableView();
		// Row 0 is a header with the signed-in user's name, which is there before any load
		// finishes.
		assertEquals(user.name, text(list.getAdapter().getView(0, null, list), R.id.text_name));
		// Eleven is the header plus a first page of ten of the friend's eleven posts, newest first
		// (动态10, at now − 90).
		waitUntil(() -> list.getAdapter().getCount() == 11);
		assertEquals("动态10", rows(list, R.id.tv_content).get(0));
		assertEquals("小明", rows(list, R.id.tv_name).get(0));
		// A friend's post shows no delete button.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.btn_del).getVisibility());

		pull(view, false);
		waitUntil(() -> list.getAdapter().getCount() == 12);
		// After pulling up, all eleven posts are shown and the oldest, 动态0, is the last row.
		assertEquals("动态0", rows(list, R.id.tv_content).get(10));

		list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name).performClick();
		UserInfoFinalActivity profile = next(circle, UserInfoFinalActivity.class);
		assertEquals(friend.uid, profile.getIntent().getLongExtra("uid", -1));
	}

	@Test
	public void postWithAPictureToTheFriendCircleThenDeleteIt() throws Exception {
		MainFinalActivity main = logIn();
		post(friend("小红"), "早安", System.currentTimeMillis() / 1000 - 60);
		main.findViewById(R.id.tbr_hyq).performClick();
		HYQFinalActivity circle = next(main, HYQFinalActivity.class);
		ListView list = ((PullToRefreshListView) circle.findViewById(R.id.pullToRefreshListView_userNews)).getRefreshableView();
		// Two is the header plus 早安.
		waitUntil(() -> list.getAdapter().getCount() == 2);

		((TitelCustom) circle.findViewById(R.id.titelCustom)).img_title_right.performClick();
		Intent toAdd = shadowOf(circle).getNextStartedActivityForResult().intent;
		FriendsCircleAddFinalActivity add = Robolectric.buildActivity(FriendsCircleAddFinalActivity.class, toAdd).setup().get();
		AccountTest.type(add, R.id.edt_content, "今天天气好");
		GridView pictures = (GridView) add.findViewById(R.id.gridView_imgs);
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.imageView).performClick();
		pickPicture(add);
		waitUntil(() -> pictures.getAdapter().getCount() == 2);
		((TitelCustom) add.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		waitUntil(add::isFinishing);
		// Posting shows this toast before the add screen finishes.
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		shadowOf(circle).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// The own post is newer than 早安, which is a minute old, so it is row 1 under the header.
		View mine = list.getAdapter().getView(1, null, list);
		assertEquals("今天天气好", text(mine, R.id.tv_content));
		assertEquals(1, ((GridView) mine.findViewById(R.id.gridView_imgs)).getAdapter().getCount());
		// The post was appended to the stored circles after 早安, and its picture path is a key in
		// the stored files.
		assertTrue(server.store.files.containsKey(server.store.circles.get(1).imgs.get(0)));

		mine.findViewById(R.id.btn_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("早安", rows(list, R.id.tv_content).get(0));
		// Deleting leaves only 早安 in the store.
		assertEquals(1, server.store.circles.size());
	}

	@Test
	public void replyUnderAFriendsPostButNotWithNothing() {
		MainFinalActivity main = logIn();
		FeedsApi.Circle post = post(friend("小刚"), "去哪玩", System.currentTimeMillis() / 1000);
		main.findViewById(R.id.tbr_hyq).performClick();
		HYQFinalActivity circle = next(main, HYQFinalActivity.class);
		ListView list = ((PullToRefreshListView) circle.findViewById(R.id.pullToRefreshListView_userNews)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() == 2);

		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_msg).performClick();
		assertEquals(View.VISIBLE, circle.findViewById(R.id.layout_reply).getVisibility());
		// Sending an empty reply only shows a toast and stores nothing.
		circle.findViewById(R.id.btn_reply).performClick();
		waitUntil(() -> "回复不能为空".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		assertTrue(post.replies.isEmpty());

		// The reply bar is opened again from the post before the real reply is typed.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_msg).performClick();
		AccountTest.type(circle, R.id.edit_reply, "公园");
		circle.findViewById(R.id.btn_reply).performClick();
		waitUntil(() -> circle.findViewById(R.id.layout_reply).getVisibility() == View.GONE);
		ListView replies = (ListView) list.getAdapter().getView(1, null, list).findViewById(R.id.listView_comments);
		assertEquals(View.VISIBLE, replies.getVisibility());
		// Each reply row shows the replier's name followed by ": ".
		assertEquals(user.name + ": ", rows(replies, R.id.tv_name).get(0));
		assertEquals("公园", rows(replies, R.id.tv_content).get(0));
		assertEquals("公园", post.replies.get(0).contents);
		assertEquals(1, post.replies.size());
	}

	@Test
	public void commentOnATopicWithAnEmoji() {
		MainFinalActivity main = logIn();
		FeedsApi.Topic topic = topic(newUser("张三"), "广告", System.currentTimeMillis() / 1000);
		GKHTInfoFinalActivity page = openTopic(main, "广告");
		ListView list = ((PullToRefreshListView) page.findViewById(R.id.pullToRefreshListView_topics)).getRefreshableView();
		idle();

		page.findViewById(R.id.toggleButton_emoji).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_emoji).getVisibility());
		GridView emojis = (GridView) page.findViewById(R.id.gridView_emoji);
		// The first emoji cell inserts its text code with one ImageSpan over its three characters.
		emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
		EditText speak = (EditText) page.findViewById(R.id.et_speak);
		assertEquals("/大笑", speak.getText().toString());
		assertEquals(1, speak.getText().getSpans(0, 3, ImageSpan.class).length);
		page.findViewById(R.id.bt_send).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// The comment is stored as the plain text code, and the list renders it again with an
		// image span.
		assertEquals("/大笑", topic.comments.get(0).contents);
		Spanned shown = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_content)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}
}
