/*
 * Shows one topic with its paged comment list and lets the user reply with text, inline emoji and
 * uploaded pictures. onCreate reads the Topic from the launching Intent, builds the header and the
 * input bar, then asks the server for fresh topic details and the first comment page. Every
 * request goes through APIUtil with one of the inner response-handler classes, plus named
 * ParamInfo values that share their names with handler fields or flags. Each callback changes the
 * shared state (topic, comments, pageInfo, the picture adapter's lstData) and then posts a
 * RootHandler message. The UI is refreshed only inside RootHandler.handleMessage. The two toggle
 * buttons open at most one of the emoji or attachment panels at a time, and hide or restore the
 * soft keyboard.
 */
package com.beltevan.qingyu.gkht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.adapter.ImgsShowGridViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.APIUtil.ParamInfo;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.Topic;
import com.beltevan.qingyu.talk.EmojiAdapter;
import com.beltevan.qingyu.talk.EmojiInfo;
import com.beltevan.qingyu.talk.EmojiUtil;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.HttpMethodUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 说话内容页面
 */
public class GKHTInfoFinalActivity extends BaseActivity implements
		OnClickListener, OnRefreshListener,
		android.widget.CompoundButton.OnCheckedChangeListener {
	/**
	 * requestcode
	 */
	public static final int GET_IMG = 11;
	/**
	 * 接收数据
	 */
	public final static int requestcode = 23;

	/**
	 * Created in onCreate on the UI thread with no Looper argument, so it is bound to the main
	 * looper; the network callbacks post here instead of touching views.
	 */
	private RootHandler handler;
	private SimpleDateFormat sdf;// 时间格式
	public TitelCustom titelCustom;
	private DisplayImageOptions options;
	// listview
	private PullToRefreshListView pullToRefreshListView_topics;
	/**
	 * Tracks the last comment page merged into comments; the next plain or bottom load requests
	 * getPage() + 1.
	 */
	private PageInfo pageInfo;
	private ListView listViewComments;
	/**
	 * The same list object is given to the comments adapter and mutated by the response handlers,
	 * so it must never be reassigned, only added to, for the adapter to keep seeing changes.
	 */
	private ArrayList<Comment> comments;
	/**
	 * Starts as the Intent's serialized extra and is replaced by the server copy in
	 * Topic_topicinfo_HttpResponseHandler; requests and the header are skipped while it is null.
	 */
	private Topic topic;
	private GKHTCommentsListViewAdapter gkhtCommentsListViewAdapter;
	// imgs
	private ImgsShow2GridViewAdapter talkImgsShowGridViewAdapter;
	private GridView gridView_talk_imgs;

	// 总控gridview
	private EditText et_speak;
	private Button bt_send;
	private ToggleButton toggleButton_emoji;
	private ToggleButton toggleButton_add_img;
	private ViewGroup layout_affix;
	private ViewGroup layout_emoji;
	// 表情
	private GridView mEmotionGridView;
	private EmojiAdapter mEmojiAdapter;
	// File
	private String filename_last;
	private Button bt_add_camera;
	private Button bt_add_album;

	// topic
	private TextView tv_name;// 名称
	private TextView tv_time;// 时间
	private TextView tv_titel;// 标题
	private TextView tv_content;// 内容
	private TextView tv_jl;// 距离
	private TextView tv_comment_num;// 评论个数
	private GridView gridView_imgs;// 图片
	private ImageView img_icon;// 头像

	/**
	 * Rebuilt on every header refresh, because updateUI_gkht_top makes a new adapter over
	 * topic.getImgs().
	 */
	private ImgsShowGridViewAdapter imgsShowGridViewAdapter;// topic
															// 图片adapter

	/**
	 * RootHandler：用于存放处理程序事件循环的容器，控制队列中消息的流向与状态.
	 */
	private class RootHandler extends Handler {
		/**
		 * 1.添加评论(刷新)
		 */
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		/**
		 * 2.评论添加到最下面
		 */
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		/**
		 * 4.刷新(新的表情或内容)
		 */
		public static final int UPDATE_LISTVIEW = 4;
		/**
		 * 5.更新ui
		 */
		public static final int UPDATE_UI = 5;
		/**
		 * 6.上传图片成功
		 */
		public static final int FILE_UPLOADIMAG_SUCCESS = 6;
		/**
		 * 7.说话
		 */
		public static final int CHAT_SEND_SUCCESS = 7;

		/**
		 * Each case only touches views, so it must run on the main thread; the data was already
		 * merged into the lists by the posting callback.
		 */
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			// Pull refresh for newer comments: arg1 == 1 means nothing new was merged, shown as a
			// toast near the top; the refresh spinner is stopped in both cases.
			case UPDATE_LISTVIEW_ADD_TOP:
				// arg1 == 1:无数据
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(GKHTInfoFinalActivity.this,
							getString(R.string.app_no_newest_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_topics.onRefreshComplete();
				break;
			// Same as the top case, but for older pages; the "no more data" toast sits at the
			// bottom.
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				// arg1 == 1:无数据
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(GKHTInfoFinalActivity.this,
							getString(R.string.app_list_noMoreData),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_topics.onRefreshComplete();
				break;
			// A picture was appended to lstData. The grid is sized at 0.2 per row of five, for
			// example 7 pictures give ceil(1.4) = 2 rows and a factor of 0.4, and the send button
			// is shown because there is now content.
			case FILE_UPLOADIMAG_SUCCESS:
				ViewUtil.setViewHigh(gridView_talk_imgs, 0.2f
						* (float) Math.ceil((talkImgsShowGridViewAdapter
								.getCount() / 5.0)), SystemUtil.dip2px(
						GKHTInfoFinalActivity.this, 10));
				talkImgsShowGridViewAdapter.notifyDataSetChanged();
				if (gridView_talk_imgs.getVisibility() != View.VISIBLE)
					gridView_talk_imgs.setVisibility(View.VISIBLE);
				bt_send.setVisibility(View.VISIBLE);
				break;
			// Runs after the server accepted a comment and it was inserted at index 0: it hides
			// the pending-picture grid, clears the input and the pending list, and closes the
			// keyboard.
			case CHAT_SEND_SUCCESS:
				if (gridView_talk_imgs.getVisibility() != View.GONE)
					gridView_talk_imgs.setVisibility(View.GONE);
				et_speak.setText("");
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				talkImgsShowGridViewAdapter.lstData.clear();
				// 延迟滚动到顶部，显示新评论
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (comments.size() > 0)
							pullToRefreshListView_topics.getRefreshableView()
									.setSelection(0);
					}
				}, 500);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_speak.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			case UPDATE_LISTVIEW:
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE_UI:
				updateUI();
				break;

			default:
				break;
			}
		}
	}

	// =========================================================================
	// 系统回调函数
	// =========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// sdf, handler and options must exist before initUI, because updateUI_gkht_top formats the
		// time and loads the avatar with them while the header is built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gkht_info);
		sdf = new SimpleDateFormat(getString(R.string.dateformat42));
		handler = new RootHandler();
		mainApplication.logUtil.d("onCreate");
		// 1.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// The null checks keep existing objects if these fields were already set; on a fresh
		// instance both are simply created.
		if (pageInfo == null)
			pageInfo = new PageInfo();
		if (comments == null)
			comments = new ArrayList<Comment>();
		if (getIntent() != null)
			topic = (Topic) getIntent().getSerializableExtra(
					Topic.class.getName());
		// 2.
		initUI();
		// The header is first filled from the Intent's Topic inside initUI, then refreshed when
		// this request answers with UPDATE_UI.
		getData_topic_topicinfo();

		// First load with both flags false: it requests page getPage() + 1 and the reply is
		// appended, then UPDATE_LISTVIEW is posted.
		getData_topic_contentslist(false, false, progressDialogFragment);
	}

	@Override
	public void onBackPressed() {
		// Leaving goes through mainApplication.finishActivity with result -1, the same call used
		// by the title's left button, instead of the default back handling.
		mainApplication.logUtil.d("onBackPressed");
		mainApplication.finishActivity(GKHTInfoFinalActivity.this, -1, 0, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结束请求
		if (resultCode == Activity.RESULT_OK) {
			// Only GET_IMG, from the album or camera buttons, is handled; other request codes and
			// cancelled results do nothing.
			switch (requestCode) {
			case GET_IMG:
				if (resultCode == Activity.RESULT_OK) {
					Bitmap bitmap = null;
					// 从图库1.获取图片
					Uri mImageCaptureUri = null;
					ContentResolver cr = this.getContentResolver();
					// Three ways a picture can return: no Intent means the camera wrote the full
					// photo to filename_last; a data URI means a gallery pick; otherwise only a
					// small thumbnail Bitmap sits in the extras.
					if (data == null) {
						// 拍摄照片
						try {
							// The camera file is decoded upright and limited to 800; a decode
							// failure leaves the switch without uploading.
							bitmap = BitmapUtil.decodeFileUpright(
									Environment.getExternalStorageDirectory()
											.getPath()
											+ "/QingYu/pic/" + filename_last, 800);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

					} else if (data.getData() != null) {
						// 从图库
						mImageCaptureUri = data.getData();
						bitmap = BitmapUtil.getBitmap(
								GKHTInfoFinalActivity.this, cr,
								mImageCaptureUri);
					} else {
						// 如果开启自带相机，则ImageData为空(ImageData为缩略图)
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						// The thumbnail is scaled to a maximum side of 800 and passed through
						// getBitmap_portrait with the external media URI, so mImageCaptureUri is
						// non-null on this path.
						bitmap = (Bitmap) data.getExtras().get("data");
						bitmap = BitmapUtil.scaleToMaxSide(bitmap, 800);
						bitmap = BitmapUtil.getBitmap_portrait(cr,
								mImageCaptureUri, bitmap);
					}
					mainApplication.logUtil
							.d("mImageCaptureUri:" + mImageCaptureUri);
					mainApplication.logUtil.d("bitmap.getWidth()"
							+ bitmap.getWidth());
					mainApplication.logUtil.d("bitmap.getHeight()"
							+ bitmap.getHeight());
					// 2.文件夹
					String newFolderPath = Environment
							.getExternalStorageDirectory().getPath()
							+ "/QingYu/pic/";
					// 3.文件名
					String fileName = null;
					if (mImageCaptureUri == null)
						fileName = filename_last;
					else {
						// 图片实际地址
						String img_path = BitmapUtil.getFilePath(
								GKHTInfoFinalActivity.this,
								mImageCaptureUri);
						mainApplication.logUtil.d("img_path:" + img_path);
						img_path.substring(img_path.lastIndexOf("/") + 1,
								img_path.length());
					}
					// The saved copy always gets a new name, "img_" plus the current milliseconds
					// plus ".jpg", inside the same /QingYu/pic/ folder.
					fileName = "img_" + System.currentTimeMillis() + ".jpg";
					mainApplication.logUtil.d("fileName:" + fileName);
					// 4.获取bitmap uri
					File newFile = BitmapUtil.save_BitmapToFile(bitmap,
							newFolderPath, fileName);
					// 5.上传
					if (newFile != null && newFile.length() > 0) {
						mainApplication.logUtil.d("压缩成功");
						getData_file_uploadImag(newFile, bitmap,
								newFile.getAbsolutePath());
					} else {
						mainApplication.logUtil.d("压缩失败");
					}
				}
				break;
			default:
				break;
			}
		}
	}

	// =========================================================================
	// 初始化 UI
	// =========================================================================
	private void initUI() {
		// A touch anywhere on the decor view goes to a helper listener from ViewUtil, registered
		// before the other views are set up.
		this.getWindow().getDecorView()
				.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		// 1.标题
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		// All three title controls share this Activity's onClick and are told apart by view id.
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		titelCustom.tv_title_right.setVisibility(View.VISIBLE);
		titelCustom.tv_title_right.setText("举报");
		titelCustom.tv_title_right.setOnClickListener(this);
		// 2.中间listview
		pullToRefreshListView_topics = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_topics);
		initUI_listView_comments();
		// 3.下面发送说话
		initUI_talk_forum();
	}

	/**
	 * 表情点击监听
	 */
	private OnItemClickListener emojiOncListener = new OnItemClickListener() {
		// Only ImageView items with a BitmapDrawable are handled. The emoji's display name is
		// inserted at the cursor and covered by an ImageSpan of that bitmap, so the picture is
		// shown while the text, and what is sent, holds the name.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (view instanceof ImageView) {
				Drawable drawable = ((ImageView) view).getDrawable();
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					EmojiInfo emoji = (EmojiInfo) mEmojiAdapter.getItem(position);

					Drawable mDrawable = new BitmapDrawable(getResources(),
							bitmap);
					// 设置大小
					int width = GKHTInfoFinalActivity.this.getResources()
							.getDimensionPixelSize(R.dimen.pl_emoji);
					int height = width;
					if (width <= 0)
						width = 0;
					if (height <= 0)
						height = 0;

					mDrawable.setBounds(0, 0, width, height);

					// SPAN_EXCLUSIVE_EXCLUSIVE covers the whole name, so text typed next to it
					// does not join the image span.
					ImageSpan span = new ImageSpan(mDrawable);
					SpannableString spannableString = new SpannableString(
							emoji.getDisplayName());
					spannableString.setSpan(span, 0, spannableString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					Editable dEditable = et_speak.getEditableText();
					int index = et_speak.getSelectionStart();

					dEditable.insert(index, spannableString);
				}
			}
		}
	};

	/**
	 * The topic view is added as a list header before setAdapter, so it scrolls with the comments
	 * and takes list position 0.
	 */
	private void initUI_listView_comments() {
		// 1.设置
		pullToRefreshListView_topics.setOnRefreshListener(this);
		listViewComments = pullToRefreshListView_topics.getRefreshableView();
		// 2.topic
		View gkht_top = LayoutInflater.from(this).inflate(
				R.layout.item_listview_gkht_top, null);
		tv_name = (TextView) gkht_top.findViewById(R.id.tv_name);
		tv_time = (TextView) gkht_top.findViewById(R.id.tv_time);
		tv_titel = (TextView) gkht_top.findViewById(R.id.tv_titel);
		tv_content = (TextView) gkht_top.findViewById(R.id.tv_content);
		tv_jl = (TextView) gkht_top.findViewById(R.id.tv_jl);
		tv_comment_num = (TextView) gkht_top.findViewById(R.id.tv_comment_num);
		gridView_imgs = (GridView) gkht_top.findViewById(R.id.gridView_imgs);
		img_icon = (ImageView) gkht_top.findViewById(R.id.img_icon);
		updateUI_gkht_top();

		listViewComments.addHeaderView(gkht_top);

		// The adapter wraps the shared comments list directly; the handlers change that list and
		// RootHandler calls notifyDataSetChanged.
		gkhtCommentsListViewAdapter = new GKHTCommentsListViewAdapter(
				GKHTInfoFinalActivity.this, comments, 1);
		listViewComments.setAdapter(gkhtCommentsListViewAdapter);
	}

	/**
	 * 初始化 UI 发送说话
	 */
	private void initUI_talk_forum() {
		// The send, camera and album buttons each get the shared click handler and a touch
		// listener from ViewUtil.
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
		bt_add_album = (Button) findViewById(R.id.bt_add_album);
		bt_send.setOnClickListener(this);
		bt_send.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		et_speak = (EditText) findViewById(R.id.et_speak);
		// 表情初始化
		mEmotionGridView = (GridView) findViewById(R.id.gridView_emoji);
		// The emoji grid is filled from EmojiUtil.getEmojiList(); taps go to emojiOncListener.
		mEmojiAdapter = new EmojiAdapter(this.getBaseContext(),
				EmojiUtil.getEmojiList());
		mEmotionGridView.setAdapter(mEmojiAdapter);
		mEmotionGridView.setOnItemClickListener(emojiOncListener);
		// file
		bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
		bt_add_album = (Button) findViewById(R.id.bt_add_album);
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		// 监听
		toggleButton_emoji = (ToggleButton) findViewById(R.id.toggleButton_emoji);
		// Both toggles route to onCheckedChanged, which keeps their panels mutually exclusive.
		toggleButton_emoji.setOnCheckedChangeListener(this);
		toggleButton_add_img = (ToggleButton) findViewById(R.id.toggleButton_add_img);
		toggleButton_add_img.setOnCheckedChangeListener(this);
		layout_affix = (ViewGroup) findViewById(R.id.layout_affix);
		layout_emoji = (ViewGroup) findViewById(R.id.layout_emoji);
		initUI_et_speak();
		// 说话的图片
		gridView_talk_imgs = (GridView) findViewById(R.id.gridView_talk_imgs);// 图片
		// The pending-picture adapter starts empty; the upload handler appends to its lstData and
		// the send click reads the image names from it.
		talkImgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(
				GKHTInfoFinalActivity.this, new ArrayList<Img>(), false, true,
				new ImgsShow2GridViewAdapter.DeleteImgInterface() {
					@Override
					public boolean onDeleteImg(int position) {
						// After a delete, send stays visible while text or pictures remain, and
						// the grid is hidden once the last picture is gone.
						if (et_speak.getText().toString().length() <= 0
								&& talkImgsShowGridViewAdapter.lstData.size() <= 0)

							bt_send.setVisibility(View.GONE);
						else
							bt_send.setVisibility(View.VISIBLE);
						if (talkImgsShowGridViewAdapter.lstData.size() == 0)
							gridView_talk_imgs.setVisibility(View.GONE);
						return false;
					}
				});
		gridView_talk_imgs.setAdapter(talkImgsShowGridViewAdapter);
		// Same 0.2-per-five-pictures height rule as FILE_UPLOADIMAG_SUCCESS; with no pictures
		// ceil(0) gives 0.
		ViewUtil.setViewHigh(gridView_talk_imgs, 0.2f
				* (float) Math.ceil((talkImgsShowGridViewAdapter.getCount() / 5.0)),
				SystemUtil.dip2px(this, 10));
	}

	private void initUI_et_speak() {
		// 说话监听
		et_speak.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is hidden only when both the text and the pending-picture list are empty;
				// any typed text also closes the attachment panel through its toggle.
				if (s.toString().length() <= 0
						&& talkImgsShowGridViewAdapter.lstData.size() <= 0)
					bt_send.setVisibility(View.GONE);
				else {
					toggleButton_add_img.setChecked(false);
					bt_send.setVisibility(View.VISIBLE);
				}
			}
		});
		// On touch down both toggles are unchecked and both panels hidden, so the keyboard can
		// take their place.
		et_speak.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// Touch down code
					toggleButton_add_img.setChecked(false);
					toggleButton_emoji.setChecked(false);
					if (layout_emoji.getVisibility() != View.GONE)
						layout_emoji.setVisibility(View.GONE);
					if (layout_affix.getVisibility() != View.GONE)
						layout_affix.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				// Returning false lets the EditText still process the touch, so it gains focus and
				// places the cursor.
				return false;
			}
		});
	}

	private void updateUI() {
		updateUI_gkht_top();
	}

	/**
	 * Fills the header from topic; it does nothing while topic is null.
	 */
	private void updateUI_gkht_top() {
		if (topic != null) {
			// 1.名称
			if (topic.getIs_anonymity() != null
					&& !topic.getIs_anonymity().equals("")
					&& !topic.getIs_anonymity().equals("null"))
				switch (topic.getIs_anonymity()) {
				// Only the anonymity value "1" shows the anonymous label; any other non-empty
				// value shows the current name. null, "" and "null" leave the name text as it is.
				case "1":
					tv_name.setText(getString(R.string.niming));
					break;
				default:
					tv_name.setText(StringUtil.nullToEmpty(topic
							.getCurrname()));
					break;
				}
			// 2.头像
			if (topic.getHead() != null && !topic.getHead().equals(""))
				BitmapUtil.displayNetImage(topic.getHead(), options, img_icon,
						mainApplication.setings.getNetType(), false, null);
			else
				img_icon.setImageBitmap(null);
			// 3.时间
			if (topic.getTime() != 0)
				tv_time.setText(DateFormat.getDateForSeconds(topic.getTime(),
						sdf));

			// 4.标题
			tv_titel.setText(StringUtil.nullToEmpty(topic.getTitle()));
			// 5.内容
			tv_content.setText(StringUtil.nullToEmpty(topic.getContent()));
			// 6.回复
			ViewUtil.textview_showNum(tv_comment_num,
					topic.getGradenumber(), true);
			// 7.距离
			if (topic.getDistance() != 0)
				tv_jl.setText(topic.getDistance() / 1000.0 + "km");
			else
				tv_jl.setText("");
			// 8.img
			if (topic.getImgs() == null)
				topic.setImgs(new ArrayList<Img>());
			// The Img list is created if null so the adapter always gets a list. The grid height
			// uses 0.5 per row of two, for example 3 pictures give ceil(1.5) = 2 and a factor of
			// 1.0.
			imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(
					GKHTInfoFinalActivity.this, topic.getImgs(), false);
			gridView_imgs.setAdapter(imgsShowGridViewAdapter);
			ViewUtil.setViewHigh(gridView_imgs, 0.5f
					* (float) Math.ceil((imgsShowGridViewAdapter.getCount() / 2.0)),
					SystemUtil.dip2px(this, 10));
		}
	}

	/**
	 * Empty contents and a null img are left out of the request. The locally built Comment, timed
	 * in seconds as millis / 1000, goes along as the "comment" ParamInfo.
	 */
	private void getData_topic_addcontents(String contents, String img) {
		Comment comment = new Comment();
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("topicid", topic.getTopicid());
		if (contents != null && !contents.equals("")) {
			params.put("contents", contents);
			comment.setContents(contents);
		}
		if (img != null) {
			params.put("img", img);
			// The preview copies lstData into a new list, because that list is cleared after a
			// successful send.
			comment.setImgs(new ArrayList<Img>(talkImgsShowGridViewAdapter.lstData));
		}
		comment.setTime(System.currentTimeMillis() / 1000);
		comment.setHead(mainApplication.getUserInfo().getHead());
		ArrayList<ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		ParamInfo paramInfo = new ParamInfo("comment", comment);
		lstParamInfo.add(paramInfo);
		APIUtil.request(
				this,
				2,
				"api/topic/addcontents",
				params,
				GKHTInfoFinalActivity.Topic_addcontents_HttpResponseHandler.class,
				lstParamInfo);

	}

	/**
	 * The file goes as multipart "image"; filePath travels as a ParamInfo with the same name as
	 * the handler's filePath field. If the file cannot be opened, only a stack trace is printed
	 * and nothing is sent.
	 */
	private void getData_file_uploadImag(final File image, Bitmap bitmap,
			String filePath) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		try {
			params.put("image", image);
			ArrayList<ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			ParamInfo paramInfo = new ParamInfo("filePath", filePath);
			lstParamInfo.add(paramInfo);
			APIUtil.request(
					this,
					2,
					"api/file/uploadimg",
					params,
					GKHTInfoFinalActivity.File_uploadImag_HttpResponseHandler.class,
					lstParamInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * topic已经获取
	 */
	private void getData_topic_topicinfo() {
		// Needs the topic id, so it only runs when a Topic came in the Intent.
		if (topic != null) {
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			params.put("topicid", topic.getTopicid());
			APIUtil.request(
					this,
					2,
					"api/topic/topicinfo",
					params,
					GKHTInfoFinalActivity.Topic_topicinfo_HttpResponseHandler.class);

		}

	}

	/**
	 * ifTopAdd always asks for page 1 to find newer comments; otherwise it asks for the page after
	 * the last merged one, for example 3 after page 2. Both flags go along as named ParamInfo
	 * values for the reply handler.
	 */
	private void getData_topic_contentslist(boolean ifTopAdd,
			boolean ifBottomAdd,
			final ProgressDialogFragment progressDialogFragment) {
		if (topic != null) {
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			if (ifTopAdd)
				params.put("page", 1);
			else
				params.put("page", pageInfo.getPage() + 1);
			params.put("pagesize", pageInfo.getNumberofpage());
			params.put("topicid", topic.getTopicid());
			ArrayList<ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			ParamInfo paramInfo = new ParamInfo("ifTopAdd", ifTopAdd);
			lstParamInfo.add(paramInfo);
			ParamInfo paramInfo1 = new ParamInfo("ifBottomAdd", ifBottomAdd);
			lstParamInfo.add(paramInfo1);
			ParamInfo paramInfo2 = new ParamInfo("progressDialogFragment",
					progressDialogFragment);
			lstParamInfo.add(paramInfo2);
			APIUtil.request(
					this,
					2,
					"api/topic/contentslist",
					params,
					GKHTInfoFinalActivity.Topic_contentslist_HttpResponseHandler.class,
					lstParamInfo);

		}
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id; the title controls, send, album and camera buttons all use
		// this method.
		switch (v.getId()) {
		case R.id.img_title_left:
			mainApplication.finishActivity(GKHTInfoFinalActivity.this, -1, 0,
					null);
			break;
		case R.id.tv_title_right:
			// The report dialog gets the current user id and the topic id as strings.
			HttpMethodUtil.showJubaoDialog(GKHTInfoFinalActivity.this, ""
					+ mainApplication.getUserInfo().getUid(), "" + topic
					.getTopicid());
			break;
		case R.id.img_title_right:
			// GKHTAddFinalActivity is started with requestcode 23; onActivityResult handles only
			// GET_IMG.
			mainApplication.startActivityForResult(GKHTInfoFinalActivity.this,
					GKHTAddFinalActivity.class, -1, GKHTInfoFinalActivity.requestcode, null);
			break;
		case R.id.bt_send:
			// Picture names are joined with commas, for example names a, b and c give "a,b,c".
			// With no pictures img stays null and the request leaves out the img field.
			String contents = et_speak.getText().toString().trim();
			String img = null;
			for (int i = 0; i < talkImgsShowGridViewAdapter.lstData.size(); i++) {
				if (img == null)
					img = talkImgsShowGridViewAdapter.lstData.get(i)
							.getImagename();
				else
					img += "," + talkImgsShowGridViewAdapter.lstData.get(i)
							.getImagename();
			}
			getData_topic_addcontents(contents, img);
			break;
		case R.id.bt_add_album:
			try {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, GET_IMG);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();

			}

			break;
		case R.id.bt_add_camera:
			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

				// The output file is set only when an SD card is present. Without it the camera
				// returns a thumbnail in the extras, which onActivityResult handles in its last
				// branch.
				if (SystemUtil.hasSdcard(GKHTInfoFinalActivity.this)) {
					filename_last = "img_" + System.currentTimeMillis()
							+ ".jpg";
					/** 1发送文件的方式发送 */
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory().getPath()
									+ "/QingYu/pic/", filename_last)));
				}
				startActivityForResult(intent, GET_IMG);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull loads the next older page with the bottom-append rules, without a progress
		// dialog.
		getData_topic_contentslist(false, true, null);
	}

	/**
	 * 获取话题详情
	 */
	public class Topic_topicinfo_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		/**
		 * The Looper given here is passed to the base class, which decides where the callback
		 * runs; UI work is still passed to RootHandler.
		 */
		public Topic_topicinfo_HttpResponseHandler(Looper looper) {
				super(looper);
				init();
		}

		/**
		 * The server Topic lists its pictures as strings in getImg(); they are turned into Img
		 * objects with only the URL set, which is the form the header grid adapter takes.
		 */
		private void init() {

			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					Gson gson = new Gson();
					Topic topic_crt = null;
					try {
						topic_crt = gson.fromJson(data, Topic.class);
						if (topic_crt.getImg() != null
								&& topic_crt.getImg().size() > 0) {
							ArrayList<Img> imgs_crt = new ArrayList<Img>();
							for (int j = 0; j < topic_crt.getImg().size(); j++) {
								Img img_crt = new Img();
								img_crt.setUrl(topic_crt.getImg().get(j));
								imgs_crt.add(img_crt);
							}
							topic_crt.setImgs(imgs_crt);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A parse failure keeps the current topic and posts nothing, so the header
					// keeps its Intent values.
					if (topic_crt != null) {
						topic = topic_crt;
						msg.what = RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}
					return false;
				}

			});
		}
	}

	/**
	 * 获取新的评论
	 */
	public class Topic_contentslist_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		/**
		 * The merge below is picked by ifTopAdd and ifBottomAdd, the same flag names that
		 * getData_topic_contentslist sends as ParamInfo values.
		 */
		public Topic_contentslist_HttpResponseHandler() {
			init();
		}

		/**
		 * Each merged comment gets time_show formatted with sdf, and its URL strings are turned
		 * into Img objects before it reaches the shared list.
		 */
		private void init() {

			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Comment>>() {

					}.getType();
					ArrayList<Comment> comments_crt = null;
					try {
						comments_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}

					Boolean isHasNewData = false;
					if (comments_crt != null && comments_crt.size() > 0) {
						// Walking the reply from the last item to the first and inserting each one
						// at index 0 keeps the reply's own order at the top. Only items whose time
						// is greater than the reply's first item's time are added.
						if (ifTopAdd) {
							Comment comment_first = comments_crt.get(0);
							Comment comment_crt = null;
							for (int i = comments_crt.size() - 1; i >= 0; i--) {
								comment_crt = comments_crt.get(i);
								// 判定是真的当前大于
								if (comment_crt.getTime() > comment_first
										.getTime()) {
									comment_crt.setTime_show(DateFormat
											.getDateForSeconds(
													comment_crt.getTime(), sdf));
									if (comment_crt.getImg() != null
											&& comment_crt.getImg().size() > 0) {
										ArrayList<Img> imgs_crt = new ArrayList<Img>();
										for (int j = 0; j < comment_crt
												.getImg().size(); j++) {
											Img img_crt = new Img();
											img_crt.setUrl(comment_crt.getImg()
													.get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
									comments.add(0, comment_crt);
									isHasNewData = true;
								}
							}
						} else {
							/** 更新底部 */
							if (ifBottomAdd) {
								for (int i = 0; i < comments_crt.size(); i++) {
									Comment comment_crt = comments_crt.get(i);
									comment_crt
											.setTime_show(DateFormat
													.getDateForSeconds(
															comment_crt
																	.getTime(),
															sdf));
									if (comment_crt.getImg() != null
											&& comment_crt.getImg().size() > 0) {
										ArrayList<Img> imgs_crt = new ArrayList<Img>();
										for (int j = 0; j < comment_crt
												.getImg().size(); j++) {
											Img img_crt = new Img();
											img_crt.setUrl(comment_crt
													.getImg().get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
								}
								// While on page 0 or 1, a bottom load skips any reply comment
								// whose time equals an existing comment's time. For example, a
								// listed comment at time 100 blocks a new one at 100. The page
								// advances only if at least one comment was added.
								if (pageInfo.getPage() == 0
										|| pageInfo.getPage() == 1) {
									// 只添加时间不重复的评论
									for (int i = 0; i < comments_crt.size(); i++) {
										boolean isExist = false;
										for (int j = 0; j < comments.size(); j++) {
											if (comments.get(j).getTime() == comments_crt
													.get(i).getTime()) {
												isExist = true;
												break;
											}
										}
										if (!isExist) {
											isHasNewData = true;
											comments.add(comments_crt.get(i));
										}
									}
								} else {// 一般更新
									isHasNewData = true;
									comments.addAll(comments_crt);
								}
								// 添加页
								if (isHasNewData) {
									pageInfo.setPage(pageInfo.getPage() + 1);
								}
							} else {
								// The plain load from onCreate appends everything and always
								// advances the page.
								for (int i = 0; i < comments_crt.size(); i++) {
									Comment comment_crt = comments_crt.get(i);
									comment_crt.setTime_show(DateFormat
											.getDateForSeconds(
													comment_crt.getTime(), sdf));
									if (comment_crt.getImg() != null
											&& comment_crt.getImg().size() > 0) {
										ArrayList<Img> imgs_crt = new ArrayList<Img>();
										for (int j = 0; j < comment_crt
												.getImg().size(); j++) {
											Img img_crt = new Img();
											img_crt.setUrl(comment_crt.getImg()
													.get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
								}
								isHasNewData = true;
								pageInfo.setPage(pageInfo.getPage() + 1);
								comments.addAll(comments_crt);
							}
						}
					}
					// arg1 = 1 tells RootHandler to show the "no data" toast instead of refreshing
					// the adapter; msg.what then picks top, bottom or plain handling from the same
					// flags.
					if (!isHasNewData)
						msg.arg1 = 1;
					// 2.msg更新

					if (ifTopAdd)
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					else if (ifBottomAdd)
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					else
						msg.what = RootHandler.UPDATE_LISTVIEW;
					handler.sendMessage(msg);
					return false;

				}

			});

		}
	}

	/**
	 * filePath is named like the "filePath" ParamInfo from getData_file_uploadImag; the callback
	 * stores it on the returned Img as its local path.
	 */
	public class File_uploadImag_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {
		private String filePath;
		private Bitmap bitmap;
		public File_uploadImag_HttpResponseHandler(Looper looper) {
				super(looper);
				init();
		}

		/**
		 * get set
		 */
		public String getFilePath() {
			return filePath;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// The progress entry with the R.string.app_handle_img text is removed when the request
			// finishes.
			progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					Gson gson = new Gson();
					try {
						// A parsed Img is appended to the pending list. FILE_UPLOADIMAG_SUCCESS is
						// posted even when parsing fails, so the grid is redrawn in both cases.
						Img img = gson.fromJson(data, Img.class);
						if (img != null) {
							img.setPath_sd(filePath);
							talkImgsShowGridViewAdapter.lstData.add(img);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
					handler.sendMessage(msg);
					return false;
				}

			});
		}
	}

	/**
	 * 发送评论
	 */
	public class Topic_addcontents_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {
		/**
		 * Named like the "comment" ParamInfo from getData_topic_addcontents, holding the locally
		 * built preview.
		 */
		private Comment comment;

		/**
		 * get set
		 */
		public Comment getComment() {
			return comment;
		}

		public void setComment(Comment comment) {
			this.comment = comment;
		}

		/**
		 * Uses the same progressDialogFragment as the upload handler; the callback then uses the
		 * server's reply instead of the preview.
		 */
		public Topic_addcontents_HttpResponseHandler() {
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					// The server's comment is put at index 0, with its URL strings turned into Img
					// objects, and CHAT_SEND_SUCCESS clears the input and scrolls to it.
					Comment comment_crt = (Comment) DataUtil.getInstance()
							.getBean(data, Comment.class);
					if (comment_crt.getImg() != null
							&& comment_crt.getImg().size() > 0) {
						ArrayList<Img> imgs_crt = new ArrayList<Img>();
						for (int j = 0; j < comment_crt.getImg().size(); j++) {
							Img img_crt = new Img();
							img_crt.setUrl(comment_crt.getImg().get(j));
							imgs_crt.add(img_crt);
						}
						comment_crt.setImgs(imgs_crt);
					}
					comments.add(0, comment_crt);
					Message message = new Message();

					message.what = RootHandler.CHAT_SEND_SUCCESS;
					handler.sendMessage(message);
					return false;
				}
			});
		}
	}

	// =============================================================================
	// 接口
	// =============================================================================
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one toggle unchecks the other. That other toggle's setChecked(false) calls this
		// method again with isChecked false only if it was checked, and that nested call reads
		// et_speak's tag.
		switch (buttonView.getId()) {
		case R.id.toggleButton_add_img:
			if (isChecked) {
				layout_affix.setVisibility(View.VISIBLE);
				layout_emoji.setVisibility(View.GONE);
				toggleButton_emoji.setChecked(false);
			} else
				layout_affix.setVisibility(View.GONE);
			break;
		case R.id.toggleButton_emoji:
			if (isChecked) {
				layout_emoji.setVisibility(View.VISIBLE);
				layout_affix.setVisibility(View.GONE);
				toggleButton_add_img.setChecked(false);
			} else
				layout_emoji.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		// 键盘管理器
		InputMethodManager imm = (InputMethodManager) buttonView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 推断软键盘是否处于活动状态
		mainApplication.logUtil.d("imm.isActive():" + imm.isActive());
		if (isChecked) {
			// When a panel opens, et_speak's tag stores whether the keyboard was active, and the
			// keyboard is hidden. When the panel closes, the keyboard is toggled back only if the
			// tag says it was active.
			et_speak.setTag(imm.isActive());
			if (imm.isActive())
				imm.hideSoftInputFromWindow(buttonView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			if ((Boolean) et_speak.getTag())
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

	}
}
