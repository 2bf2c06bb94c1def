/*
 * Shows one XY record, taken from the launching Intent, as the header of a pull-to-refresh list.
 * The record's comments are paged into the list below it, and the user can post a new comment with
 * text, inline emoji and uploaded photos. onCreate builds the views and then sends two requests:
 * api/fate/info refreshes the record, and api/fate/contents loads the first comment page. Each
 * reply goes to an inner BaseAsyncHttpResponseHandler subclass. That subclass parses the JSON,
 * changes the shared comments list, xy or the pending-image list, and sends a what-code to
 * RootHandler, which does the view updates. Camera or gallery photos come back through
 * onActivityResult, are saved again as JPEG and uploaded one at a time; bt_send joins the returned
 * image names into the comment request.
 */
package com.beltevan.qingyu.xy;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.gkht.GKHTAddFinalActivity;
import com.beltevan.qingyu.gkht.GKHTCommentsListViewAdapter;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.XY;
import com.beltevan.qingyu.talk.EmojiAdapter;
import com.beltevan.qingyu.talk.EmojiInfo;
import com.beltevan.qingyu.talk.EmojiUtil;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 详情
 */
public class XYInfoActivity extends BaseActivity implements
		View.OnClickListener,PullToRefreshBase.OnRefreshListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Title bar; initUI wires its left image to close the screen and its right image to open
	 * GKHTAddFinalActivity.
	 */
	public TitelCustom titelCustom;

	/**
	 * Request code shared by both the album picker and the camera, so onActivityResult tells them
	 * apart by the shape of the returned Intent, not by the code.
	 */
	public final static int GET_IMG = 11; 
	/**
	 * Request code for GKHTAddFinalActivity; onActivityResult has no case for it, so its results
	 * fall to the default branch.
	 */
	public final static int requestcode = 23; 
	/**
	 * Name of the JPEG the camera was told to write under QingYu/pic; set in onClick and read back
	 * in onActivityResult when the result Intent is null.
	 */
	private String filename_last;
	
	private TextView tv_titel;
	private Button bt_send;
	private Button bt_add_camera;
	private Button bt_add_album;
	private PullToRefreshListView pullToRefreshListView_topics;
	private ListView listViewComments;
	private GridView gridView_imgs;
	private TextView tv_name;
	private TextView tv_time;
	private TextView tv_content;
	private TextView tv_comment_num;
	private TextView tv_jl;
	private ImageView img_icon;
	private GKHTCommentsListViewAdapter gkhtCommentsListViewAdapter;
	/**
	 * Backing list owned by this activity and handed to gkhtCommentsListViewAdapter; the response
	 * handlers append or insert into it and RootHandler then calls notifyDataSetChanged.
	 */
	private ArrayList<Comment> comments;
	private DisplayImageOptions options;
	/**
	 * Formats comment and header times; the pattern comes from the dateformat42 string resource
	 * and times are passed in seconds.
	 */
	private SimpleDateFormat	sdf;
	/**
	 * Tracks the last comment page loaded; the next request asks for page + 1, and the page only
	 * advances when a response added rows.
	 */
	private PageInfo pageInfo;
	/**
	 * Created in onCreate, so its messages run on the main thread; every view change requested by
	 * the HTTP callbacks goes through it.
	 */
	private RootHandler handler;
	
	/**
	 * Record shown in the header; starts as the Intent extra and is replaced by the api/fate/info
	 * reply. When it is null, neither request is sent.
	 */
	private XY xy;
	private ImgsShowGridViewAdapter imgsShowGridViewAdapter;
	private GridView		gridView_talk_imgs;
	private EditText		et_speak;
	private GridView		mEmotionGridView;
	private EmojiAdapter	mEmojiAdapter;

	private ToggleButton	toggleButton_add_img;
	private ToggleButton	toggleButton_emoji;

	private ViewGroup		layout_affix;
	private ViewGroup		layout_emoji;
	/**
	 * Adapter for photos already uploaded but not yet posted; its lstData is the pending list read
	 * by bt_send and cleared after a successful post.
	 */
	private ImgsShow2GridViewAdapter	talkImgsShowGridViewAdapter;
	
	/**
	 * Turns what-codes from the response handlers into view updates; for the two list-paging codes
	 * arg1 == 1 means the response brought nothing new.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP 	= 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM 	= 2;//上啦
		public static final int UPDATE_LISTVIEW 			= 4;
		public static final int UPDATE_UI 					= 5;
		public static final int FILE_UPLOADIMAG_SUCCESS		= 6;
		public static final int CHAT_SEND_SUCCESS			= 7;
		
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:
				// arg1 == 1 means no new comments, so a toast is shown instead of refreshing the
				// list.
				if(msg.arg1 == 1){
					Toast toast = Toast.makeText(
							XYInfoActivity.this,
							getString(R.string.app_no_newest_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				}else{
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}
				// The pull indicator is closed in both branches; otherwise the list would stay
				// stuck in its refreshing state.
				pullToRefreshListView_topics.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if(msg.arg1 == 1){
					Toast toast = Toast.makeText(
							XYInfoActivity.this,
							getString(R.string.app_list_noMoreData),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else{
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_topics.onRefreshComplete();
				break;
			// Plain refresh used for the initial load, which is neither a top nor a bottom pull.
			case UPDATE_LISTVIEW:
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE_UI:
				updateUI();
				break;
				
			// Height is scaled by rows of five images: 7 pending images give ceil(7/5) = 2 rows,
			// so a factor of 0.2 * 2 = 0.4.
			case FILE_UPLOADIMAG_SUCCESS:
				//这是动态添加高度
				ViewUtil.setViewHigh(
						gridView_talk_imgs,
						0.2F * (float) Math.ceil(((float) talkImgsShowGridViewAdapter.getCount())/ 5),
						SystemUtil.dip2px(XYInfoActivity.this, 10));
				
				talkImgsShowGridViewAdapter.notifyDataSetChanged();
				
				if(gridView_talk_imgs.getVisibility() != View.VISIBLE){
					gridView_talk_imgs.setVisibility(View.VISIBLE);
				}
				
				// Any uploaded image makes the post sendable even with an empty text box.
				bt_send.setVisibility(View.VISIBLE);
				break;
				
			// Runs after the new comment has been inserted at index 0 by
			// Topic_addcontents_HttpResponseHandler.
			case CHAT_SEND_SUCCESS:
				if(gridView_talk_imgs.getVisibility() != View.GONE){
					gridView_talk_imgs.setVisibility(View.GONE);
				}
				// Clearing the text fires afterTextChanged. The image list is still full at that
				// point, so bt_send stays visible until the next change.
				et_speak.setText("");
				
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				
				// Emptied only after the send succeeds, so a failed post keeps the attached images
				// for another try.
				talkImgsShowGridViewAdapter.lstData.clear();
				
				//滚动到最顶部
				handler.postDelayed(new Runnable() { 
					public void run() { 
						if(comments.size() > 0){
							pullToRefreshListView_topics.getRefreshableView().setSelection(0);
						}
					} 
				}, 500);
				
				//软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_speak.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				
				break;
				
			default:
				break;
			}
		}
	}
	
	/* 
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order: formatters and image options first, then the record from the Intent, then
		// the views, and only then the two requests whose replies need those views.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gkht_info);
		
		sdf = new SimpleDateFormat(getString(R.string.dateformat42));
		handler = new RootHandler();
		
		mainApplication.logUtil.d("onCreate");
		
		// Display options for the header avatar: head_default stands in while loading, for an
		// empty URL and on failure, and results are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)
		.showImageForEmptyUri(R.drawable.head_default)
		.showImageOnFail(R.drawable.head_default)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		// Guards keep an existing page state and comment list if these fields were already set.
		if(pageInfo == null){
			pageInfo = new PageInfo();
		}
		
		if(comments == null){
			comments = new ArrayList<Comment>();
		}
		
		if(getIntent() != null){
			// The extra is keyed by XY's class name, so the launching code must use the same key.
			xy = (XY) getIntent().getSerializableExtra(XY.class.getName());
		}

		// initUI runs first because updateUI_gkht_top fills the header from xy and the response
		// handlers touch the adapters.
		initUI();
		
		//接单信息
		getData_fate_info();
		//留言
		getData_topic_contentslist(false, false,progressDialogFragment);
	}

	@Override
	public void onBackPressed() { 
		mainApplication.logUtil.d("onBackPressed");
		
		mainApplication.finishActivity(XYInfoActivity.this,-1,0,null);
	}


	/** 
	 * 这个方法用来接受后边页面传递过来的数据 
	 */ 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result Code等于-1，说明是正常返回  
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case GET_IMG:
				
				if (resultCode == RESULT_OK) {
					
					ContentResolver cr = this.getContentResolver();
					
					Uri mImageCaptureUri = null;
					Bitmap bitmap;
					
					// A null Intent is the camera case with EXTRA_OUTPUT: the full image was
					// written to filename_last and is decoded upright at up to 800 px. A decode
					// failure abandons this result.
					if(data == null){
						try {
							
							bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath()+"/QingYu/pic/"+filename_last,800);
							
							
						} catch (Exception e) {
							e.printStackTrace();
							
							break;
						}
					}else if(data.getData()==null){
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						
						bitmap =  (Bitmap) data.getExtras().get("data");
						
						bitmap = BitmapUtil.scaleToMaxSide(bitmap,800);
						
						bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
						
					}else{
						
						mImageCaptureUri = data.getData();
						bitmap = BitmapUtil.getBitmap(this, cr,mImageCaptureUri);
					}
					
					mainApplication.logUtil.d("mImageCaptureUri:"+mImageCaptureUri);
					mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
	            	mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
					
					String folderpath = "";
					String newFolderPath = Environment.getExternalStorageDirectory().getPath()+"/QingYu/pic/";
					if(mImageCaptureUri == null){
						folderpath = filename_last;
					}else{
						String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
						mainApplication.logUtil.d("img_path:"+img_path);

						//获取图片文件名称
						folderpath = img_path.substring(img_path.lastIndexOf("/")+1, img_path.length());
					}
					
					
					// A fresh millisecond-stamped name, so the original photo file is never
					// overwritten, e.g. img_1700000000000.jpg.
					String fileName = "img_"+System.currentTimeMillis()+".jpg";
			        mainApplication.logUtil.d("fileName:"+fileName);
			        //此处是重点
			        File newFile;
			        newFile = BitmapUtil.save_BitmapToFile(bitmap,newFolderPath	, fileName);
			        
			        // Only a saved, non-empty file is uploaded; otherwise the failure is just
			        // logged and nothing is added.
			        if(newFile == null || newFile.length()<=0){
			        	mainApplication.logUtil.d("压缩失败");
			        }else{
			        	mainApplication.logUtil.d("压缩成功");
			        	//请求服务器，上传照片
			        	getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
			        }
			        
					
				}
				break;
				
			default:
				break;
			}
			
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch(v.getId())
		{
		case R.id.bt_send:
			//请求服务器，添加讨论
			String contents = et_speak.getText().toString().trim();	
			String img = null;
			// Joins pending image names with commas: names a, b, c give "a,b,c". With no images
			// img stays null and no img parameter is sent.
			for(int i=0;i<talkImgsShowGridViewAdapter.lstData.size();i++){
				if(img == null){
					img = talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
				}else{
					img += ","+talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
				}
			}
			
			getData_topic_addcontents(contents,img);
			
			
			break;
			
		case R.id.bt_add_album:
			// Opens any app that returns an image; if none is installed the exception is only
			// logged.
			try {
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				
				startActivityForResult(intent, GET_IMG);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			
			
			
			break;
			
		case R.id.bt_add_camera:
			try {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				// 判断存储卡是否可以用，可用进行存储
				if (SystemUtil.hasSdcard(this)) {
					
					// The output file name is only set when storage is available; without it the
					// camera returns its thumbnail in the Intent instead.
					filename_last = "img_" + System.currentTimeMillis() + ".jpg";
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT, 
							Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/QingYu/pic/",filename_last)));
					
				}
				// Launched even without storage, in which case the result comes back through the
				// thumbnail branch.
				startActivityForResult(intent, GET_IMG);
			 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			break;
			
		case R.id.img_title_left:
			mainApplication.finishActivity(XYInfoActivity.this,-1,0,null);
			break;
		case R.id.img_title_right:
			mainApplication.startActivityForResult(this,GKHTAddFinalActivity.class,-1,requestcode,null);
			
			break;

			
		}
	}
	
	/**
	 * A pull on the list requests the next page as a bottom append, with no progress dialog.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		//留言
		getData_topic_contentslist(false, true,null);
		
	}

	/**
	 * Looks up the title bar and list, then builds the comment list with its header and the input
	 * bar below it.
	 */
	private void initUI() {
		// 设置全屏时  软键盘隐藏
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		
		
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		
		pullToRefreshListView_topics = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_topics);
		
		
		initUI_listView_comments();
		
		
		initUI_talk_forum();
	}

	/**
	 * Wires the input bar: send, camera and album buttons, the emoji grid, the two panel toggles,
	 * the text box, and the grid of pending uploaded images.
	 */
	private void initUI_talk_forum() {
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
		
		
		
		mEmotionGridView = (GridView) findViewById(R.id.gridView_emoji);
		// The grid lists every emoji from EmojiUtil; a tap is handled by emojiOncListener, which
		// inserts it at the cursor.
		mEmojiAdapter = new EmojiAdapter(this.getBaseContext(), EmojiUtil.getEmojiList());
		mEmotionGridView.setAdapter(mEmojiAdapter);
		mEmotionGridView.setOnItemClickListener(emojiOncListener);
		
		bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
		bt_add_album = (Button) findViewById(R.id.bt_add_album);
		
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		
		/* 表情 */
		toggleButton_emoji = (ToggleButton) findViewById(R.id.toggleButton_emoji);
		toggleButton_emoji.setOnCheckedChangeListener(this);
		
		/* 附件 */
		toggleButton_add_img = (ToggleButton) findViewById(R.id.toggleButton_add_img);
		toggleButton_add_img.setOnCheckedChangeListener(this);
		
		layout_affix = (ViewGroup) findViewById(R.id.layout_affix);
		layout_emoji = (ViewGroup) findViewById(R.id.layout_emoji);
		
		//文本输入框
		initUI_et_speak();
		
		gridView_talk_imgs = (GridView) findViewById(R.id.gridView_talk_imgs);
		
		//添加的图片显示gridview
		talkImgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(this,new ArrayList<Img>(),false,true,new ImgsShow2GridViewAdapter.DeleteImgInterface() {
			
			@Override
			public boolean onDeleteImg(int position) {
				
				// Send stays visible while there is either text or at least one image left.
				if(et_speak.getText().toString().length()>0 || talkImgsShowGridViewAdapter.lstData.size() > 0){
					
					bt_send.setVisibility(View.VISIBLE);
				}else{
					bt_send.setVisibility(View.GONE);
				}
				
				
				if(talkImgsShowGridViewAdapter.lstData.size() == 0){
					gridView_talk_imgs.setVisibility(View.GONE);
				}
				
				return false;
			}
		});
		
		gridView_talk_imgs.setAdapter(talkImgsShowGridViewAdapter);
		
		
		//这是动态添加高度
		ViewUtil.setViewHigh(
				gridView_talk_imgs,
				0.2F * (float) Math.ceil(((float) talkImgsShowGridViewAdapter.getCount())/ 5),
				SystemUtil.dip2px(this, 10));
	}

	/**
	 * Inflates the record header, fills it from xy, adds it above the comments, and binds the
	 * adapter to the shared comments list.
	 */
	private void initUI_listView_comments() {
		pullToRefreshListView_topics.setOnRefreshListener(this);
		listViewComments = pullToRefreshListView_topics.getRefreshableView();
		
		View gkht_top = LayoutInflater.from(this).inflate(R.layout.item_listview_gkht_top, null);
		
		tv_name = (TextView) gkht_top.findViewById(R.id.tv_name);
		tv_time = (TextView) gkht_top.findViewById(R.id.tv_time);
		tv_titel = (TextView) gkht_top.findViewById(R.id.tv_titel);
		tv_content = (TextView) gkht_top.findViewById(R.id.tv_content);
		tv_jl = (TextView) gkht_top.findViewById(R.id.tv_jl);
		tv_comment_num = (TextView) gkht_top.findViewById(R.id.tv_comment_num);
		gridView_imgs = (GridView) gkht_top.findViewById(R.id.gridView_imgs);
		img_icon = (ImageView) gkht_top.findViewById(R.id.img_icon);
		
		// Filled before addHeaderView; later changes come from UPDATE_UI calling updateUI.
		updateUI_gkht_top();
		
		listViewComments.addHeaderView(gkht_top);
		
		// The adapter holds the same comments list the handlers modify, so only
		// notifyDataSetChanged is needed to show changes.
		gkhtCommentsListViewAdapter = new GKHTCommentsListViewAdapter(this, comments,2);
		listViewComments.setAdapter(gkhtCommentsListViewAdapter);
	}
	private void initUI_et_speak() {
		//为文本输入框添加监听
		et_speak.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Typing closes the attachment panel; the send button follows whether there is
				// text or any pending image.
				if(s.toString().length()>0 || talkImgsShowGridViewAdapter.lstData.size() > 0){
					
					//因为要输入了，就关闭表情，附加
					toggleButton_add_img.setChecked(false);
					bt_send.setVisibility(View.VISIBLE);
				}else{
					
					bt_send.setVisibility(View.GONE);
				}
			}
			
			
		});
		
		//为文本输入框添加监听，如果点击了输入，则让表情，附加禁用
		et_speak.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Down事件
				case MotionEvent.ACTION_DOWN:
					//输入框按下，则关闭表情，附加按钮
					toggleButton_add_img.setChecked(false);
					toggleButton_emoji.setChecked(false);
					
					
					if(layout_emoji.getVisibility()!=View.GONE){
						layout_emoji.setVisibility(View.GONE);
					}
					
					if(layout_affix.getVisibility()!=View.GONE){
						layout_affix.setVisibility(View.GONE);
					}
					
					break;
	
				default:
					break;
				}
				// Returning false lets the EditText still take the touch and place the cursor.
				return false;
			}
			
			
		});
	}

	private void updateUI() {
		updateUI_gkht_top();
	}

	/**
	 * Copies xy into the header views; does nothing while xy is null.
	 */
	private void updateUI_gkht_top() {
		if(xy != null){
			
			// Is_anonymity 1 shows the anonymous label in place of the name; any other value shows
			// the name, with null shown as empty.
			switch (xy.getIs_anonymity()) {//是否匿名：1：匿名 0：非匿名
			case 1:
				tv_name.setText(getString(R.string.niming));
				break;

			default:
				tv_name.setText(StringUtil.nullToEmpty(xy.getName()));
				break;
			}
			
			
			// With no head URL the avatar is cleared, so a recycled bitmap is never left showing.
			if(xy.getHead()!= null && !xy.getHead().equals("")){
				BitmapUtil.displayNetImage(
						xy.getHead(),
						options,
						img_icon,
						mainApplication.setings.getNetType(),
						false,
						null);
			}else{
				img_icon.setImageBitmap(null);
			}
			
			// A time of 0 leaves tv_time unchanged. The value is in seconds, as formatted with
			// sdf.
			if(xy.getTime()!=0){
				tv_time.setText(DateFormat.getDateForSeconds(xy.getTime(),sdf));
			}
			
			
			tv_titel.setText(StringUtil.nullToEmpty(xy.getTitle()));
			tv_content.setText(StringUtil.nullToEmpty(xy.getContent()));
			
			// Shows the comment count through ViewUtil; the true flag is passed through as-is.
			ViewUtil.textview_showNum(tv_comment_num,xy.getContentnumber(), true);
			
			// Distance is divided by 1000 and shown with two decimals: 1500 becomes "1.50km". A
			// distance of 0 shows nothing.
			if(xy.getDistance()!=0){
				tv_jl.setText(String.format("%.2f",((float)xy.getDistance()/1000))+"km");
			}else{
				tv_jl.setText("");
			}
			
			// Replacing a null list with an empty one keeps the adapter and the height maths below
			// from seeing null.
			if(xy.getImgs()==null){
				xy.setImgs(new ArrayList<Img>());
			}
			
			//显示xy里的imgs
			imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(this,xy.getImgs(),false);
			gridView_imgs.setAdapter(imgsShowGridViewAdapter);
			
			//这是动态添加高度
			ViewUtil.setViewHigh(
					gridView_imgs,
					0.5F * (float) Math.ceil(((float) imgsShowGridViewAdapter.getCount())/ 2),
					SystemUtil.dip2px(this, 10));
		}
	}

	/**
	 * 请求服务器，添加留言
	 */
	private void getData_topic_addcontents(String contents, String img) {
		// Local copy of the comment being posted; it is passed to the response handler as the
		// "comment" value, which matches its setComment.
		Comment comment = new Comment();
		
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("fateid", xy.getFateid());
		
		// Empty text is left out of both the request and the local comment.
		if(contents != null && !contents.equals("")){
			params.put("contents", contents);
			comment.setContents(contents);
		}
		
		if(img != null){
			params.put("img", img);
			// Copied into a new list because lstData is cleared after a successful post.
			comment.setImgs(new ArrayList<Img>(talkImgsShowGridViewAdapter.lstData));
		}
		
		// Time is stored in seconds, the same unit the server comments use when sorted and
		// formatted.
		comment.setTime(System.currentTimeMillis()/1000);
		comment.setHead(mainApplication.getUserInfo().getHead());
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("comment", comment);
		lstParamInfo.add(paramInfo);
		
		// The handler class is passed rather than an instance, along with the named values for it.
		APIUtil.request(this, 2, "api/fate/addcontents", params, Topic_addcontents_HttpResponseHandler.class, lstParamInfo);
	}
	
	/**
	 * 请求服务器，上传照片
	 */
	private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		try {
			params.put("image", image);
			
			ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
			lstParamInfo.add(paramInfo);
			
			APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 请求服务器，获取详情
	 */
	private void getData_fate_info() {
		if(xy != null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			params.put("fateid", xy.getFateid());
			
			APIUtil.request(this, 2, "api/fate/info", params, Fate_info_HttpResponseHandler.class);
		}
	}
	
	/**
	 * 请求服务器，获取留言列表
	 */
	private void getData_topic_contentslist(boolean ifTopAdd, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
		if(xy != null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			
			if(ifTopAdd){
				// Page 1 is used for a top pull, since new comments come first.
				params.put("page", 1);
			}else{
				params.put("page", pageInfo.getPage() + 1);
			}
			params.put("pagesize", pageInfo.getNumberofpage());
			params.put("fateid", xy.getFateid());
			
			ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
			lstParamInfo.add(paramInfo);
			APIUtil.ParamInfo paramInfo1 = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
			lstParamInfo.add(paramInfo1);
			APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
			lstParamInfo.add(paramInfo2);
			
			APIUtil.request(this, 2, "api/fate/contents", params, Topic_contentslist_HttpResponseHandler.class, lstParamInfo);
		}
	}
	
	/**
	 * Merges a comment page into comments in one of three ways, chosen by the ifTopAdd and
	 * ifBottomAdd flags, then signals RootHandler with a matching what-code.
	 */
	public class Topic_contentslist_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		
		public Topic_contentslist_HttpResponseHandler() {
			super();
			init();
		}
		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					return super.onCallbackFailure(statusCode, headers, responseBody, error);
				}
				
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Comment>>() {
					}.getType();
					ArrayList<Comment> comments_crt = null;
					PageInfo pageInfo_crt = new PageInfo();
					try {
						// Splits the reply into the "data" array and the "paging" object. On a
						// parse error comments_crt stays null and the result counts as no new
						// data.
						comments_crt = (ArrayList<Comment>) DataUtil.getInstance().getArrayPageInfo(
								data,
								"data",
								type,
								"paging",
								pageInfo_crt);
						
						mainApplication.logUtil.d("pageInfo_crt.getPage():"	+ pageInfo_crt.getPage());
						mainApplication.logUtil.d("pageInfo_crt.getTotalcount():"+ pageInfo_crt.getTotalcount());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Boolean isHasNewData = false;
					
					if (comments_crt != null && comments_crt.size() > 0) {
						
						// Top pull: entries newer than the first entry of this same response are
						// inserted at the head of the list.
						if (ifTopAdd) {
							Comment comment_first = comments_crt.get(0);
							// Walking backwards while inserting at index 0 keeps the response
							// order at the top of the list.
							for(int i = comments_crt.size()-1;i>=0;--i){
								Comment comment_crt = comments_crt.get(i);
								//说明有新数据
								if(comment_crt.getTime()>comment_first.getTime()){
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
									// The server's img entries are turned into Img objects with
									// their url set, so the adapter can show them.
									if(comment_crt.getImg()!=null && comment_crt.getImg().size()>0){
										ArrayList<Img> imgs_crt = new ArrayList<Img>();
										for(int j=0;j<comment_crt.getImg().size();j++){
											Img img_crt = new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));
											
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
									
									
									comments.add(0, comment_crt);
									isHasNewData = true;
								}
									
							}
						} else {
							if (ifBottomAdd) {
								// Bottom pull while on page 0 or 1: a new entry is skipped if any
								// loaded comment has the same time. Time is the only duplicate
								// key, so two different comments posted in the same second count
								// as one.
								if (pageInfo.getPage() == 0 || pageInfo.getPage() == 1){
									//只添加时间不重复的留言
									for(int i=0;i<comments_crt.size();i++){
										boolean isRepet = false;
										for(int j=0;j<comments.size();j++){
											if(comments.get(j).getTime()==comments_crt.get(i).getTime()){
												isRepet = true;
												break;
											}
										}
										
										if(!isRepet){
											Comment comment_crt = comments_crt.get(i);
											comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
											if(comment_crt.getImg()!=null && comment_crt.getImg().size()>0){
												ArrayList<Img> imgs_crt = new ArrayList<Img>();
												for(int j=0;j<comment_crt.getImg().size();j++){
													Img img_crt = new Img();
													img_crt.setUrl(comment_crt.getImg().get(j));
													
													imgs_crt.add(img_crt);
												}
												comment_crt.setImgs(imgs_crt);
											}
											isHasNewData = true;
											comments.add(comment_crt);
										}
									}
								}else{
									for(int i=0;i<comments_crt.size();i++){
										Comment comment_crt = comments_crt.get(i);
										
										comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
										if(comment_crt.getImg()!=null && comment_crt.getImg().size()>0){
											ArrayList<Img> imgs_crt = new ArrayList<Img>();
											for(int j=0;j<comment_crt.getImg().size();j++){
												Img img_crt = new Img();
												img_crt.setUrl(comment_crt.getImg().get(j));
												
												imgs_crt.add(img_crt);
											}
											comment_crt.setImgs(imgs_crt);
										}
									}
									
									isHasNewData = true;
									comments.addAll(comments_crt);
								}
									
								
								// The page advances only if at least one entry was kept, so the
								// same page is asked for again next time.
								if(isHasNewData){
									pageInfo.setPage(pageInfo.getPage() + 1);
								}
								
							}else{
								for(int i=0;i<comments_crt.size();i++){
									Comment comment_crt = comments_crt.get(i);
									
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
									if(comment_crt.getImg()!=null && comment_crt.getImg().size()>0){
										ArrayList<Img> imgs_crt = new ArrayList<Img>();
										for(int j=0;j<comment_crt.getImg().size();j++){
											Img img_crt = new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));
											
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
								}
								
								//说明有新数据
								isHasNewData = true;
								pageInfo.setPage(pageInfo.getPage() + 1);
								
								comments.addAll(comments_crt);
							}
						}
					}
					
					// Any path that added nothing, including an empty or unparsable reply, marks
					// arg1 so RootHandler shows the no-data toast.
					if(!isHasNewData){
						//说明没有新数据
						msg.arg1 = 1;
					}
					
					if (ifTopAdd)
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					else{
						if (ifBottomAdd)
							msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
						else
							msg.what = RootHandler.UPDATE_LISTVIEW;
					}
				
					handler.sendMessage(msg);
					
					return false;
				}
				
			});
		}
	}

	/**
	 * Parses the api/fate/info reply into a new XY, turns its img entries into Img objects, and
	 * swaps it in for the header.
	 */
	public class Fate_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		
		
		public Fate_info_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		
		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					
					Gson gson = new Gson();
					
					// This local shadows the activity field, which is why the swap below names
					// XYInfoActivity.this.xy.
					XY xy = null;
					try {
						xy = gson.fromJson(data, XY.class);
						
						// Each img entry becomes an Img with that entry as its url, the form the
						// header grid adapter expects.
						if(xy.getImg()!=null && xy.getImg().size()>0){
							ArrayList<Img> imgs_crt = new ArrayList<Img>();
							for(int j=0;j<xy.getImg().size();j++){
								Img img_crt = new Img();
								img_crt.setUrl(xy.getImg().get(j));
								imgs_crt.add(img_crt);
							}
							xy.setImgs(imgs_crt);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// A failed parse keeps the old record and the header is not redrawn.
					if(xy != null){
						XYInfoActivity.this.xy = xy;
						msg.what = RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}
					
					return false;
				}
				
			});
		}
	}

	/**
	 * Receives the stored name of one uploaded photo and adds it, tagged with its local path, to
	 * the pending list under the input box.
	 */
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		
		private String filePath;
		private Bitmap bitmap;
		
		public String getFilePath() {
			return filePath;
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

		public File_uploadImag_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		
		/**
		 * Clears the progress entry keyed by the app_handle_img text once the request has
		 * finished.
		 */
		@Override
		public void onFinish() {
			super.onFinish();
			progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					
					Gson gson = new Gson();
					try {
						Img img = gson.fromJson(data, Img.class);
						if(img != null){
							
							// Path_sd records the local JPEG next to the server's answer, taken
							// from the filePath value passed in by getData_file_uploadImag.
							img.setPath_sd(filePath);
							
							talkImgsShowGridViewAdapter.lstData.add(img);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Sent even if parsing failed, which only resizes and redraws the grid and
					// shows bt_send.
					msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
					handler.sendMessage(msg);
					
					return false;
				}
				
			});
		}
		
	}
	/**
	 * Inserts the server's copy of a newly posted comment at the head of the list, then asks
	 * RootHandler to reset the input bar.
	 */
	public class Topic_addcontents_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Comment comment;
		
		public Comment getComment() {
			return comment;
		}

		public void setComment(Comment comment) {
			this.comment = comment;
		}

		public Topic_addcontents_HttpResponseHandler() {
			super();
			init();
		}
		
		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					// The server's copy, not the locally built comment, is what is shown; its img
					// entries are converted the same way as in the list handler.
					Comment comment_crt = (Comment) DataUtil.getInstance().getBean(data, Comment.class);
					
					if(comment_crt.getImg()!=null && comment_crt.getImg().size()>0){
						ArrayList<Img> imgs_crt = new ArrayList<Img>();
						for(int j=0;j<comment_crt.getImg().size();j++){
							Img img_crt = new Img();
							img_crt.setUrl(comment_crt.getImg().get(j));
							
							imgs_crt.add(img_crt);
						}
						comment_crt.setImgs(imgs_crt);
					}
					
					// Index 0 matches the newest-first order, and CHAT_SEND_SUCCESS then scrolls
					// there.
					comments.add(0, comment_crt);
					
					Message message = new Message();
					message.what = RootHandler.CHAT_SEND_SUCCESS;
					handler.sendMessage(message);
					
					return false;
				}
				
			});
		}

		
	}
	
	/**
	 * Keeps the two panels exclusive and saves and restores the soft keyboard around them.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		
		case R.id.toggleButton_add_img:
			if(isChecked){
				layout_affix.setVisibility(View.VISIBLE);
				layout_emoji.setVisibility(View.GONE);
				// setChecked fires this listener again for the other toggle only if its state
				// actually changes.
				toggleButton_emoji.setChecked(false);
				
			}else{
				layout_affix.setVisibility(View.GONE);
			}
			
			break;
		
		case R.id.toggleButton_emoji:
			if(isChecked){
				layout_emoji.setVisibility(View.VISIBLE);
				layout_affix.setVisibility(View.GONE);
				toggleButton_add_img.setChecked(false);
				
			}else{
				layout_emoji.setVisibility(View.GONE);
			}
			break;
		
		}
		
		InputMethodManager imm = (InputMethodManager) buttonView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mainApplication.logUtil.d("imm.isActive():"+imm.isActive());
        
        //输入框是激活状态
        if(isChecked){
        	
        	
        	// Saves whether the keyboard was active when a panel opened, so closing the panel can
        	// bring it back.
        	et_speak.setTag(imm.isActive());
        	
        	if(imm.isActive()){
        		//关闭软键盘
        		imm.hideSoftInputFromWindow(buttonView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        	}
        	
        }else{
        	
        	// On close, the keyboard is reopened only if it was active when the panel opened, as
        	// saved in et_speak's tag.
        	if((Boolean) et_speak.getTag()){
        		//开启软按盘
        		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        	}
		}
		
	}
	
    /**
     * 1、控制表情的添加
     */
    private AdapterView.OnItemClickListener emojiOncListener = new AdapterView.OnItemClickListener() {
        // Builds a span whose text is the emoji's display name and whose image is the tapped
        // cell's bitmap, then inserts it at the cursor.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only ImageView cells that hold a BitmapDrawable are handled; any other tap is
            // ignored.
            if(view instanceof ImageView){
                Drawable drawable = ((ImageView) view).getDrawable();
                if(drawable instanceof BitmapDrawable){//设置表情图片
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();//获取表情图片对应的bitmap数据对象
                    EmojiInfo emoji = (EmojiInfo) mEmojiAdapter.getItem(position);
                    Drawable mDrawable = new BitmapDrawable(getResources(),bitmap);
                    // The bitmap is drawn at the pl_emoji size, whatever its own size; a negative
                    // size is clamped to 0 before setBounds.
                    int size = getResources().getDimensionPixelSize(R.dimen.pl_emoji);

                    if(size <= 0){
                        size = 0;
                    }

                    mDrawable.setBounds(0, 0, size, size);
                    ImageSpan span = new ImageSpan(mDrawable);
                    // The span covers the whole display name, so the sent text holds that name
                    // while the box shows the picture.
                    SpannableString spannableString = new SpannableString(emoji.getDisplayName());
                    spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Editable dEditable = et_speak.getEditableText();
                    // Inserts at the start of the selection; with no selection this is the cursor.
                    int index = et_speak.getSelectionStart();
                    dEditable.insert(index, spannableString);
                }
            }
        }
    };
}
