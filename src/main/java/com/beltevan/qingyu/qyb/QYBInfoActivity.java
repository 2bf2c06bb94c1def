/*
 * Shows one circle, passed in the launching Intent as a serialized QYB, with its header details
 * above a paged, pull-to-refresh list of comments, and lets the user join the circle or post text,
 * emoji and images to it. onCreate builds the views and then fires the info request and the
 * first-page list request. Each request is answered by an inner BaseAsyncHttpResponseHandler
 * subclass whose callback parses JSON, updates the shared fields qyb, comments, pageInfo or the
 * pending talk images, and posts a code to RootHandler, which then does the view work. Picked or
 * captured photos go through onActivityResult, are saved as a JPEG and uploaded, and the uploaded
 * image names are comma-joined when a comment is sent. Both the back key and the title's left
 * button return the join outcome to the caller.
 */
package com.beltevan.qingyu.qyb;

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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.QYB;
import com.beltevan.qingyu.pojo.ResultInfo;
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

public class QYBInfoActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener,CompoundButton.OnCheckedChangeListener{



	/**
	 * Request code for both the gallery and the camera; onActivityResult tells them apart by
	 * whether the returned Intent is null.
	 */
	public final static int GET_IMG =11;
	public final static int requestcode =23;

	/**
	 * Created in onCreate before any request is sent, so every response callback already has a
	 * handler to post to.
	 */
	private RootHandler handler;

	/**
	 * getData_qyb_qybinfo and getData_qyb_contentslist send nothing while this is null; a
	 * successful info response replaces the whole object.
	 */
	private QYB qyb;
	public TitelCustom titelCustom;

	private PullToRefreshListView pullToRefreshListView_comments;
	private ListView listViewComments;
	private ViewGroup layout_qyb_buttom2;
	private ViewGroup lyt_bt1;
	private ViewGroup lyt_bt2;

	/**
	 * Last page loaded. First and bottom loads ask for getPage()+1 with getNumberofpage() rows,
	 * and only those loads advance it on success; for example, with page 2 a bottom load requests
	 * page 3 and then stores 3.
	 */
	private PageInfo pageInfo;
	/**
	 * Backing list shared with qybCommentsListViewAdapter; callbacks add to it and RootHandler
	 * then calls notifyDataSetChanged.
	 */
	private ArrayList<Comment> comments;
	private QYBCommentsListViewAdapter qybCommentsListViewAdapter;
	private TextView tv_name;
	private TextView tv_titel;
	private TextView tv_content;
	private TextView tv_comment_num;
	private TextView tv_members;
	private GridView gridView_imgs;
	private ImageView img_icon;
	private DisplayImageOptions options;
	private ImgsShowGridViewAdapter imgsShowGridViewAdapter;



	private ViewGroup layout_qyb_buttom;

	private TextView tv_bt1;
	private TextView tv_bt2;


	private View v_bottom;

	/**
	 * Read from the "data" extra; chooses which of the two bottom bars initUI_layout_qyb_buttom
	 * shows, and becomes true when a join succeeds.
	 */
	private boolean isJoined=false;//是否加入该圈

	/**
	 * Set only by the join callback; when true, leaving the screen returns RESULT_OK with result
	 * data instead of RESULT_CANCELED.
	 */
	private boolean love_join_success=false;

	@Override
	protected void onCreate(Bundle  savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qyb_info2);

		// Must exist before any list or send response arrives, because those callbacks format
		// comment times with it.
		sdf = new SimpleDateFormat(getString(R.string.dateformat45));
		handler =new RootHandler();
		mainApplication.logUtil.d("onCreate");
		// The same default head drawable covers loading, an empty URI and a failed load; these
		// options are used only for the circle icon in updateUI_qyb_top.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default) // resource
		// or
		// drawable
		.showImageForEmptyUri(R.drawable.head_default) // resource
		// or
		// drawable
		.showImageOnFail(R.drawable.head_default) // resource
		// or
		// drawable
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();





		// Both fields are null on a new instance, so this creates the empty paging state and the
		// list that the comments adapter will share.
		if(pageInfo == null){
			pageInfo = new PageInfo();
		}
		if(comments == null){
			comments = new ArrayList<Comment>();
		}

		// isJoined has to be read before initUI, since initUI_layout_qyb_buttom picks the visible
		// bar from it.
		if(getIntent() !=null ){
			isJoined = getIntent().getBooleanExtra("data", false);
			qyb = (QYB )getIntent().getSerializableExtra(QYB.class.getName());
		}

		// Views come first so updateUI_qyb_top can fill the header from the Intent's circle at
		// once; the info request later refreshes it. The list request with both flags false is the
		// first load.
		initUI();
		getData_qyb_qybinfo();
		// Passes the inherited progress dialog for the first load; the pull refresh passes null
		// instead.
		getData_qyb_contentslist(false,false, progressDialogFragment);









	}

	/**
	 * Same result logic as the title-left case in onClick.
	 */
	@Override
	public void onBackPressed() {
		mainApplication.logUtil.d("onBackPressed");
		Intent intent1=getIntent();
		// The result Intent carries love_join_success, the current isJoined, the circle and its row
		// only after a join succeeded on this screen. Otherwise RESULT_CANCELED is returned with no
		// data.
		if(love_join_success && intent1!=null ){ 
			//加入圈成功
			Intent intent =new Intent();
			intent.putExtra("love_join_success",love_join_success);
			intent.putExtra("data",isJoined);
			intent.putExtra(QYB.class.getName(), qyb);
			// Echoes the caller's updateIndex, or -1 when the launching Intent has none, so the
			// caller can tell which row the returned circle belongs to.
			intent.putExtra("updateIndex", intent1.getIntExtra("updateIndex", -1));
			mainApplication.finishActivity(this, RESULT_OK, RESULT_OK, intent);
		}else{
			mainApplication.finishActivity(this, RESULT_OK, RESULT_CANCELED, null);
		}
	}


	/**
	 * On RESULT_OK for GET_IMG, gets a Bitmap, saves it as a new JPEG under QingYu/pic on external
	 * storage, then uploads that file; the upload callback adds the returned Img to the pending
	 * talk images.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bitmap bitmap =null;
			switch (requestCode){
			case GET_IMG :
				if(resultCode== RESULT_OK){
					Uri mImageCaptureUri = null;
					ContentResolver cr = this.getContentResolver();
					// A camera started with EXTRA_OUTPUT returns no Intent, so the photo is read
					// back from filename_last, which onClick stored when launching it, with 800
					// passed to the decoder as the size bound.
					if(data==null){
						//拍照
						try{
							String imgPath = Environment.getExternalStorageDirectory().getPath()+"/QingYu/pic/"+ File.separator+filename_last;
							bitmap = BitmapUtil.decodeFileUpright(imgPath,800);
						}catch(Exception e) {
							e.printStackTrace();
							// A failed decode leaves the switch here, so nothing is saved or
							// uploaded.
							break;
						}
					}else{
						//相册选择照片
						Uri originalUri =data.getData();        //获得图片的uri

						// An album pick carries a content Uri. Some camera apps instead return
						// only a thumbnail Bitmap in the "data" extra, which is then scaled with
						// scaleToMaxSide and passed through getBitmap_portrait.
						if(originalUri != null){
							mImageCaptureUri = originalUri;
							bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
						}else{
							// With no Uri, the thumbnail from the "data" extra is used and the
							// media store's external content Uri stands in for orientation lookup.
							mImageCaptureUri =MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

							bitmap =(Bitmap) data.getExtras().get("data");
							bitmap=BitmapUtil.scaleToMaxSide(bitmap, 800);
							bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
						}

					}

					mainApplication.logUtil.d("mImageCaptureUri:"+mImageCaptureUri);
					mainApplication.logUtil.d("bitmap.getWidth()"+bitmap.getWidth());
					mainApplication.logUtil.d("bitmap.getHeight()"+bitmap.getHeight());

					String newFolderPath=Environment.getExternalStorageDirectory().getPath() +"/QingYu/pic/"+ File.separator;
					String fileName ="";//图片的名称
					if(mImageCaptureUri==null){
						fileName =filename_last;

					}else{
						String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
						mainApplication.logUtil.d("img_path:"+img_path);
						fileName = img_path.substring(img_path.lastIndexOf("/")+1, img_path.length());
					}

					// The saved file always gets a fresh name, "img_" plus the current
					// milliseconds plus ".jpg", so repeated picks never overwrite each other.
					fileName="img_"+System.currentTimeMillis()+".jpg";
					mainApplication.logUtil.d("fileName:"+fileName);
					File newFile= BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);

					// Only a non-empty saved file is uploaded; its absolute path goes along so the
					// upload callback can record it as the image's local path.
					if(newFile!=null && newFile.length()>0){
						mainApplication.logUtil.d("压缩成功");
						getData_file_uploadImag(newFile,bitmap,newFile.getAbsolutePath());
					}else{
						mainApplication.logUtil.d("压缩失败");
					}






				}
				break;

			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.img_title_left:
			Intent intent1=getIntent();
			// After a successful join the result carries the join flag, the current isJoined, the
			// circle and the caller's updateIndex (-1 if absent); otherwise RESULT_CANCELED with
			// no data.
			if(love_join_success && intent1!=null ){ 
				//加入圈成功
				intent =new Intent();
				intent.putExtra("love_join_success",love_join_success);
				intent.putExtra("data",isJoined);
				intent.putExtra(QYB.class.getName(), qyb);
				intent.putExtra("updateIndex", intent1.getIntExtra("updateIndex", -1));
				mainApplication.finishActivity(this, RESULT_OK, RESULT_OK, intent);
			}else{
				mainApplication.finishActivity(this, RESULT_OK, RESULT_CANCELED, null);
			}
			break;
		case R.id.lyt_bt2:
			//加入圈-参加圈
			getData_love_join();
			break;
		case R.id.bt_send:
			//发表评论和图片
			String contents =et_speak.getText().toString().trim();
			String img = null;

			// Joins the pending image names in grid order, e.g. "a.jpg,b.jpg"; with no images img
			// stays null and the img parameter is left out of the request.
			for(int i = 0; i < talkImgsShowGridViewAdapter.lstData.size(); i++) {
				if(img == null){
					img = talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
				}else{
					img+=","+talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
				}
			}

			getData_love_addcontents(contents,img);
			break;
		case R.id.bt_add_album:
			try {
				// 激活系统图库，选择一张图片
				intent = new Intent();
				// 开启Pictures画面Type设定为image
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, GET_IMG);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.bt_add_camera:

			// The output file is set only when an SD card is present, and its name is remembered
			// in filename_last for onActivityResult; without EXTRA_OUTPUT a camera returns a
			// thumbnail in the "data" extra, which onActivityResult handles in its Uri-less
			// branch.
			try {
				// 激活相机
				intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setAction("android.media.action.IMAGE_CAPTURE");
				if(SystemUtil.hasSdcard(this)){
					filename_last="img_"+System.currentTimeMillis()+".jpg";
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/QingYu/pic/"+ File.separator , filename_last)));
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

	/**
	 * A pull runs the bottom-add path, appending the next page, and passes no progress dialog.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		//下拉加载
		getData_qyb_contentslist(false,true, null);

	}

	private void initUI() {
		//自动隐藏软键盘
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom =(TitelCustom)this.findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		pullToRefreshListView_comments =(PullToRefreshListView)this.findViewById(R.id.pullToRefreshListView_comments);
		layout_qyb_buttom =(ViewGroup)this.findViewById(R.id.layout_qyb_buttom);
		layout_qyb_buttom2 =(ViewGroup)this.findViewById(R.id.layout_qyb_buttom2);
		lyt_bt1 =(ViewGroup)this.findViewById(R.id.lyt_bt1);
		lyt_bt2 =(ViewGroup)this.findViewById(R.id.lyt_bt2);
		tv_bt1 =(TextView)this.findViewById(R.id.tv_bt1);
		tv_bt2 =(TextView)this.findViewById(R.id.tv_bt2);
		v_bottom =this.findViewById(R.id.v_bottom);
		lyt_bt1.setOnClickListener(this);
		lyt_bt1.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		lyt_bt2.setOnClickListener(this);
		lyt_bt2.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		// Order matters: the bars exist before the list, and the talk bar wiring needs the send
		// button and image grid that later callbacks refer to.
		initUI_layout_qyb_buttom();
		initUI_listView_comments();
		initUI_talk_forum();//发言


	}

	/**
	 * 初始化layout_qyb_buttom
	 */
	private void initUI_layout_qyb_buttom() {
		// Joined users see layout_qyb_buttom; everyone else sees layout_qyb_buttom2, which holds
		// lyt_bt2, whose click sends the join request.
		if(isJoined){
			layout_qyb_buttom.setVisibility(View.VISIBLE);
			layout_qyb_buttom2.setVisibility(View.GONE);
		}else{
			layout_qyb_buttom.setVisibility(View.GONE);
			layout_qyb_buttom2.setVisibility(View.VISIBLE);
		}

	}




	/**
	 * 初始化发言栏相关
	 */
	private void initUI_talk_forum() {
		bt_send =(Button)this.findViewById(R.id.bt_send);
		bt_add_camera =(Button)this.findViewById(R.id.bt_add_camera);
		bt_add_album =(Button)this.findViewById(R.id.bt_add_album);
		bt_send.setOnClickListener(this);
		bt_send.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		//表情
		et_speak =(EditText)this.findViewById(R.id.et_speak);
		mEmotionGridView =(GridView)this.findViewById(R.id.gridView_emoji);
		mEmojiAdapter = new EmojiAdapter(getBaseContext(), EmojiUtil.getEmojiList());
		mEmotionGridView.setAdapter(mEmojiAdapter);
		mEmotionGridView.setOnItemClickListener(emojiOncListener);

		bt_add_camera =(Button)this.findViewById(R.id.bt_add_camera);
		bt_add_album =(Button)this.findViewById(R.id.bt_add_album);
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		// The two toggles exclude each other through onCheckedChanged: checking one unchecks the
		// other and swaps the panels.
		toggleButton_emoji = (ToggleButton)findViewById(R.id.toggleButton_emoji);
		toggleButton_emoji.setOnCheckedChangeListener(this);
		toggleButton_add_img =(ToggleButton)findViewById(R.id.toggleButton_add_img);
		toggleButton_add_img.setOnCheckedChangeListener(this);

		layout_affix = (ViewGroup) findViewById(R.id.layout_affix);
		layout_emoji =(ViewGroup) findViewById(R.id.layout_emoji);

		initUI_et_speak();
		


		//gridview_imgs
		gridView_talk_imgs = (GridView) findViewById(R.id.gridView_talk_imgs);
		// Starts empty and is filled by the upload callback. After a delete, Send stays visible
		// while text or any image remains, and the grid hides once the last image is gone.
		talkImgsShowGridViewAdapter =new ImgsShow2GridViewAdapter(this, new ArrayList<Img>(), false,true,new ImgsShow2GridViewAdapter.DeleteImgInterface() {
			@Override
			public boolean onDeleteImg(int position) {
				//删除图片后要做的操作
				//是否显示发送按钮
				if(et_speak.getText().toString().length()> 0 || talkImgsShowGridViewAdapter.lstData.size()>0){
					bt_send.setVisibility(View.VISIBLE);
				}else{
					bt_send.setVisibility(View.GONE);
				}
				if(talkImgsShowGridViewAdapter.lstData.size()==0){
					gridView_talk_imgs.setVisibility(View.GONE);
				}
				return false;
			}
		});
		gridView_talk_imgs.setAdapter(talkImgsShowGridViewAdapter);
		// The height factor is the row count for five per row times 0.2; e.g. 7 images give
		// ceil(1.4)=2 rows and 0.4, and 0 images give 0.
		ViewUtil.setViewHigh(gridView_talk_imgs, ((float)Math.ceil(talkImgsShowGridViewAdapter.getCount()/5.0))*(float)0.2, SystemUtil.dip2px(this, 10));


	}

	/**
	 * 初始化listView_comments相关
	 */
	private void initUI_listView_comments() {
		pullToRefreshListView_comments.setOnRefreshListener(this);
		listViewComments = pullToRefreshListView_comments.getRefreshableView();

		//qyb_top
		listViewComments.addHeaderView(initUI_qyb_top());

		// Fills the header from the circle passed in the Intent, before the info request returns.
		updateUI_qyb_top();

		// The adapter holds the same comments list that the response callbacks change.
		qybCommentsListViewAdapter =new QYBCommentsListViewAdapter(this, comments);
		listViewComments.setAdapter(qybCommentsListViewAdapter);

	}

	/**
	 * 初始化qyb_top
	 */
	private View initUI_qyb_top() {
		View qyb_top =LayoutInflater.from(this).inflate(R.layout.item_listview_qyb_top, null);
		tv_name = (TextView) qyb_top.findViewById(R.id.tv_name);
		tv_members = (TextView) qyb_top.findViewById(R.id.tv_members);
		tv_titel = (TextView) qyb_top.findViewById(R.id.tv_titel);
		tv_content = (TextView) qyb_top.findViewById(R.id.tv_content);
		tv_comment_num = (TextView) qyb_top.findViewById(R.id.tv_comment_num);
		gridView_imgs = (GridView) qyb_top.findViewById(R.id.gridView_imgs);
		img_icon = (ImageView) qyb_top.findViewById(R.id.img_icon);
		return qyb_top;
	}



	/**
	 * 初始化et_speak
	 */
	private void initUI_et_speak() {
		//根据输入内容显示或隐藏发送按钮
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
				// Any text or pending image shows Send; unchecking the image toggle here also
				// closes the attachment panel through onCheckedChanged.
				if(s.toString().length()>0 ||talkImgsShowGridViewAdapter.lstData.size()>0){
					toggleButton_add_img.setChecked(false);
					bt_send.setVisibility(View.VISIBLE);
				}else{
					bt_send.setVisibility(View.GONE);
				}
			}
		});
		et_speak.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press in the text field closes both panels and unchecks both toggles;
				// returning false lets the EditText still take focus and place the cursor.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					toggleButton_add_img.setChecked(false);
					toggleButton_emoji.setChecked(false);
					if(layout_emoji.getVisibility()!=View.GONE){
						layout_emoji.setVisibility(View.GONE);
					}
					if(layout_affix.getVisibility()!=View.GONE){
						layout_affix.setVisibility(View.GONE);
					}
					break;
				}
				return false;
			}
		});
	}




	private void updateUI() {
		updateUI_qyb_top();
	}

	/**
	 * 更新qyb信息
	 */
	private void updateUI_qyb_top() {
		if(qyb !=null){
			tv_name.setText(StringUtil.nullToEmpty(qyb.getName()));

			// A null or empty head clears the icon instead of starting a network load.
			if(qyb.getHead() ==null || qyb.getHead().equals("")){
				//头像
				img_icon.setImageBitmap(null);

			}else{
				//下载网络图片
				BitmapUtil.displayNetImage(qyb.getHead(), options, img_icon, mainApplication.setings.getNetType(), false, null);
			}
			tv_titel.setText(StringUtil.nullToEmpty(qyb.getTitle()));
			tv_content.setText(StringUtil.nullToEmpty(qyb.getContent()));
			// Member count and gradenumber both go through ViewUtil.textview_showNum.
			ViewUtil.textview_showNum(tv_members, qyb.getMembers(), true);
			ViewUtil.textview_showNum(tv_comment_num, qyb.getGradenumber(), true);

			// A null image list becomes an empty one so the adapter and its count can be used.
			if(qyb.getImgs() ==null){
				qyb.setImgs(new ArrayList<Img>());
			}

			imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(QYBInfoActivity.this,qyb.getImgs(),false);
			gridView_imgs.setAdapter(imgsShowGridViewAdapter);
			// Two images per row with factor 0.5 per row; e.g. 3 images give ceil(1.5)=2 rows and
			// 1.0.
			ViewUtil.setViewHigh(gridView_imgs, ((float)Math.ceil(imgsShowGridViewAdapter.getCount()/2.0))*(float)0.5, SystemUtil.dip2px(this, 10));


		}
	}

	/**
	 * Sends the user code and circle id to api/love/join; Love_join_HttpResponseHandler handles
	 * the reply.
	 */
	private void getData_love_join() {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("loveid", qyb.getLoveid());


		APIUtil.request(this, 2, "api/love/join", params
				,Love_join_HttpResponseHandler.class);






	}


	/**
	 * 发表评论和图片
	 * @param contents 
	 * @param img 
	 */
	private void getData_love_addcontents(String contents, String img) {
		// The local Comment mirrors what is sent and is handed to the response handler as a
		// parameter, while the list itself is updated from the server's reply.
		Comment comment = new Comment();//生成评论实例 
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("loveid", qyb.getLoveid());
		// Empty text is left out of the request, so a post can carry only images; img is sent only
		// when at least one image name was joined.
		if (contents != null && !contents.equals("")) {
			params.put("contents", contents);
			comment.setContents(contents);
		}
		if (img != null) {
			params.put("img", img);
			comment.setImgs(imgsShowGridViewAdapter.lstData);
		}
		// Stored in seconds, the unit DateFormat.getDateForSeconds takes elsewhere; e.g.
		// 12,345,678 ms becomes 12,345 s.
		comment.setTime(System.currentTimeMillis()/1000);
		comment.setHead(mainApplication.getUserInfo().getHead());//头像

		ArrayList<APIUtil.ParamInfo> lstParamInfo =new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo ;
		// The "comment" name matches the comment property of
		// Topic_addcontents_HttpResponseHandler.
		paramInfo =new APIUtil.ParamInfo("comment",comment);//要传的参数
		lstParamInfo.add(paramInfo);

		APIUtil.request(this, 2, "api/love/addcontents", params
				,Topic_addcontents_HttpResponseHandler.class,lstParamInfo);

	}





	/**
	 * 上传图片

	 */
	private void getData_file_uploadImag(File image,Bitmap bitmap,String filePath) {

		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));


		try {
			// If the file cannot be opened, FileNotFoundException is logged and no upload request
			// is sent.
			params.put("image", image);

			ArrayList<APIUtil.ParamInfo> lstParamInfo =new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo ;
			// The "filePath" name matches the filePath property of
			// File_uploadImag_HttpResponseHandler, whose callback stores it on the returned Img.
			paramInfo =new APIUtil.ParamInfo("filePath",filePath);//要传的参数
			lstParamInfo.add(paramInfo);

			APIUtil.request(this, 2, "api/file/uploadimg", params
					,File_uploadImag_HttpResponseHandler.class,lstParamInfo);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Response handler for one image upload; filePath names the local copy of the uploaded file.
	 */
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Bitmap bitmap;
		private String filePath;
		/**
		 * @return the filePath
		 */
		public String getFilePath() {
			return filePath;
		}

		/**
		 * @param filePath the filePath to set
		 */
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * @return the bitmap
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * @param bitmap the bitmap to set
		 */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public File_uploadImag_HttpResponseHandler() {
			super();
			init();

		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Removes the progress entry keyed by the app_handle_img text when the request ends.
			QYBInfoActivity.this.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}


		private void init() {
			setProgressDialogFragment(QYBInfoActivity.this.progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg =new Message();
					Gson gson =new Gson();
					try {
						// A parse failure is only logged, yet FILE_UPLOADIMAG_SUCCESS is still
						// posted, so the grid is re-measured and Send shown with an unchanged
						// list.
						Img img =gson.fromJson(data, Img.class);

						img.setPath_sd(filePath);

						// The list is changed here, and RootHandler calls notifyDataSetChanged
						// afterwards.
						talkImgsShowGridViewAdapter.lstData.add(img);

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
	 * Asks api/love/info for fresh details of the current circle; nothing is sent while qyb is
	 * null.
	 */
	private void getData_qyb_qybinfo() {
		if(qyb !=null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			params.put("loveid", qyb.getLoveid());

			APIUtil.request(this, 2, "api/love/info", params
					,Love_info_HttpResponseHandler.class);
		}
	}

	/**
	 * Replaces the shown circle with the parsed response and asks RootHandler to redraw the
	 * header.
	 */
	public class Love_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		public Love_info_HttpResponseHandler() {
			super();
			init();
		}


		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg =new Message();
					QYB qyb_crt = null;

					Gson gson = new Gson();
					try {
						qyb_crt = gson.fromJson(data,QYB.class);

						//更新图片
						if(qyb_crt.getImg() !=null && qyb_crt.getImg().size()>0){
							ArrayList<Img> imgs_crt =new ArrayList<Img>();
							Img img_crt ;
							for (int j = 0; j < qyb_crt.getImg().size(); j++) {
								img_crt =new Img();
								img_crt.setUrl(qyb_crt.getImg().get(j));

								imgs_crt.add(img_crt);

							}
							qyb_crt.setImgs(imgs_crt);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The shown circle is replaced only when parsing produced an object; otherwise
					// the previous one stays.
					if(qyb_crt != null ){
						qyb =qyb_crt;
						msg.what = RootHandler.UPDATE_UI;

						handler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}



	/**
	 * ifTopAdd always asks for page 1; otherwise page getPage()+1 is requested. The two flags and
	 * the dialog travel as named ParamInfos, matching the names the callback below reads.
	 */
	private void getData_qyb_contentslist(boolean ifTopAdd,boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
		if(qyb !=null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			params.put("loveid", qyb.getLoveid());
			if(ifTopAdd){
				//在上面添加,默认加载第一页
				params.put("page", 1);
			}else{
				//在下面添加
				params.put("page", pageInfo.getPage()+1);
			}
			params.put("pagesize", pageInfo.getNumberofpage());

			ArrayList<APIUtil.ParamInfo> lstParamInfo =new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo ;
			paramInfo =new APIUtil.ParamInfo("ifTopAdd",ifTopAdd);
			lstParamInfo.add(paramInfo);
			paramInfo =new APIUtil.ParamInfo("ifBottomAdd",ifBottomAdd);
			lstParamInfo.add(paramInfo);
			paramInfo =new APIUtil.ParamInfo("progressDialogFragment",progressDialogFragment);
			lstParamInfo.add(paramInfo);

			APIUtil.request(this, 2, "api/love/contentslist", params
					,Love_contentslist_HttpResponseHandler.class, lstParamInfo);
		}


	}


	/**
	 * Merges one page of comments into the shared list by mode (top refresh, bottom append or
	 * first load) and posts the matching list code to RootHandler.
	 */
	public class Love_contentslist_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		public Love_contentslist_HttpResponseHandler() {
			super();
			init();
		}


		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg =new Message();
					ArrayList<Comment> comments_crt =null;
					Type type = new TypeToken<ArrayList<Comment>>() {
					}.getType();
					PageInfo pageInfo_crt =new PageInfo();
					try {
						// A parse failure leaves comments_crt null. That is then reported as an
						// error (arg1 = 2).
						comments_crt = DataUtil.getInstance().getArrayPageInfo(data,"data",type,"paging",pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					Boolean isHasNewData = false;
					if(comments_crt !=null && comments_crt.size()>0 ){

						// Only entries strictly newer than the response's first entry are added,
						// walking backwards and inserting at index 0, so those added keep response
						// order at the top; e.g. times [100, 90, 120] add only the 120 entry.
						// pageInfo is left unchanged.
						if(ifTopAdd){
							Comment comment_first =comments_crt.get(0);
							Comment comment_crt;

							// The first entry is never newer than itself, so it is never added
							// here.
							for (int i = comments_crt.size()-1; i >= 0; i--) {
								comment_crt =comments_crt.get(i);
								if(comment_crt.getTime()>comment_first.getTime()){
									//更新时间显示
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(),sdf));

									//更新图片
									if(comment_crt.getImg() !=null && comment_crt.getImg().size()>0){
										ArrayList<Img> imgs_crt =new ArrayList<Img>();
										Img img_crt ;
										for (int j = 0; j < comment_crt.getImg().size(); j++) {
											img_crt =new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));

											imgs_crt.add(img_crt);

										}
										comment_crt.setImgs(imgs_crt);
									}

									comments.add(0, comment_crt);
									isHasNewData = true;
								}
							}
						}else if(ifBottomAdd){						
							// Each comment gets its display time and its Img list before the whole
							// page is appended and the page counter advanced.
							for (int i = 0; i < comments_crt.size(); i++) {
								Comment comment_crt =comments_crt.get(i);
								//更新时间显示
								comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(),sdf));

								//更新图片
								if(comment_crt.getImg() !=null && comment_crt.getImg().size()>0){
									ArrayList<Img> imgs_crt =new ArrayList<Img>();
									Img img_crt ;
									for (int j = 0; j < comment_crt.getImg().size(); j++) {
										img_crt =new Img();
										img_crt.setUrl(comment_crt.getImg().get(j));

										imgs_crt.add(img_crt);

									}
									comment_crt.setImgs(imgs_crt);
								}
							}
							isHasNewData = true;
							pageInfo.setPage(pageInfo.getPage()+1);
							comments.addAll(comments_crt);
						}else{		//首次加载						
							// The first load appends and advances the page just like a bottom
							// load.
							for (int i = 0; i < comments_crt.size(); i++) {
								Comment comment_crt =comments_crt.get(i);
								//更新时间显示
								comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(),sdf));

								//更新图片
								if(comment_crt.getImg() !=null && comment_crt.getImg().size()>0){
									ArrayList<Img> imgs_crt =new ArrayList<Img>();
									Img img_crt ;
									for (int j = 0; j < comment_crt.getImg().size(); j++) {
										img_crt =new Img();
										img_crt.setUrl(comment_crt.getImg().get(j));

										imgs_crt.add(img_crt);

									}
									comment_crt.setImgs(imgs_crt);
								}
							}
							isHasNewData = true;
							pageInfo.setPage(pageInfo.getPage()+1);
							comments.addAll(comments_crt);
						}




					}


					// arg1 stays 2 after a parse failure, becomes 1 when nothing was added and is
					// otherwise 0; e.g. an empty bottom page gives 1 and the "no more data" toast.
					if(!isHasNewData && msg.arg1 != 2){
						msg.arg1 = 1;			
					}
					// The message code follows the mode; UPDATE_LISTVIEW, used for the first load,
					// ignores arg1.
					if(ifTopAdd){
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					}else if(ifBottomAdd){
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					}else{
						msg.what = RootHandler.UPDATE_LISTVIEW;
					}
					handler.sendMessage(msg);


					return false;
				}
			});
		}

	}


	/**
	 * Handles the reply to a posted comment: the server's copy of the new comment is put at the
	 * top of the list.
	 */
	public class Topic_addcontents_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Comment comment;


		/**
		 * @return the comment
		 */
		public Comment getComment() {
			return comment;
		}

		/**
		 * @param comment the comment to set
		 */
		public void setComment(Comment comment) {
			this.comment = comment;
		}

		public Topic_addcontents_HttpResponseHandler() {
			super();
			init();
		}


		private void init() {
			setProgressDialogFragment(QYBInfoActivity.this.progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {

					Comment comment_crt = null;

					// The server's own copy is used, so its time and image URLs are shown rather
					// than the local mirror built when sending.
					comment_crt = DataUtil.getInstance().getBean(data,Comment.class);
					comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(),sdf));

					//更新图片
					if(comment_crt.getImg() !=null && comment_crt.getImg().size()>0){
						ArrayList<Img> imgs_crt =new ArrayList<Img>();
						Img img_crt ;
						for (int j = 0; j < comment_crt.getImg().size(); j++) {
							img_crt =new Img();
							img_crt.setUrl(comment_crt.getImg().get(j));

							imgs_crt.add(img_crt);

						}
						comment_crt.setImgs(imgs_crt);
					}

					// Inserted at index 0 so the new comment shows first; CHAT_SEND_SUCCESS then
					// clears the input and scrolls up.
					comments.add(0,comment_crt);

					Message message =new Message();
					message.what =RootHandler.CHAT_SEND_SUCCESS;
					handler.sendMessage(message);




					return false;
				}
			});
		}

	}



	/**
	 * Join response handler; its only constructor takes a Looper.
	 */
	public class Love_join_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Comment comment;

		/**
		 * @return the comment
		 */
		public Comment getComment() {
			return comment;
		}

		/**
		 * @param comment the comment to set
		 */
		public void setComment(Comment comment) {
			this.comment = comment;
		}

		public Love_join_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}


		private void init() {
			setProgressDialogFragment(QYBInfoActivity.this.progressDialogFragment);
			// Goes with the ResultInfo overload of onCallbackSuccess used below, which sees the
			// status as well as the data.
			setIfReturnAllData(true);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {

					String s;
					Message message =new Message();
					// Only status code 0 counts as success; the toast shows the server's message
					// or app_succeed, and any other status does nothing here.
					if (resultInfo !=null && resultInfo.getStatus() !=null && resultInfo.getStatus().getCode() ==0 ) {
						if(resultInfo.getStatus().getMsg() !=null){
							s =resultInfo.getStatus().getMsg();
						}else{
							s=getString(R.string.app_succeed);
						}
						Toast toast_crt = Toast.makeText(QYBInfoActivity.this, s,
								Toast.LENGTH_SHORT);
						toast_crt.setGravity(Gravity.CENTER, 0, 0);
						toast_crt.show();
						// Both flags are set before LOVE_JOIN_SUCCESS is posted, so the bar swap
						// and the later back navigation see the joined state.
						isJoined = true;//已加入
						love_join_success = true;
						setResult(RESULT_OK);
						message.what =RootHandler.LOVE_JOIN_SUCCESS;
						handler.sendMessage(message);


					}





					return false;
				}
			});
		}

	}




	/**
	 * Created in onCreate, so this default-constructed Handler runs its messages on the main
	 * thread, where the views are changed.
	 */
	private class RootHandler extends Handler{

		/**
		 * Message codes shared by the response handlers. For the list codes, arg1 == 1 means there
		 * was nothing to add, and arg1 == 2 that the response could not be parsed.
		 */
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM =2;
		public static final int UPDATE_LISTVIEW = 4;
		public static final int UPDATE_UI = 5;
		public static final int FILE_UPLOADIMAG_SUCCESS = 6;
		public static final int CHAT_SEND_SUCCESS = 7;
		public static final int LOVE_JOIN_SUCCESS = 8;
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);

			switch (msg.what) {


			case UPDATE_LISTVIEW_ADD_TOP:
				// Failure and "no newest data" toasts appear near the top for top refreshes; the
				// adapter is notified only when rows were added, but the refresh indicator is
				// always stopped.
				if(msg.arg1 ==2){
					Toast toast = Toast.makeText(QYBInfoActivity.this,
							getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				}else if(msg.arg1 ==1){
					//arg1==1表示没有最新数据
					Toast toast = Toast.makeText(QYBInfoActivity.this,
							getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				}else{
					qybCommentsListViewAdapter.notifyDataSetChanged();
				}

				pullToRefreshListView_comments.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				// Same as the top case, with toasts near the bottom and the "no more data" text.
				if(msg.arg1 ==2){
					Toast toast = Toast.makeText(QYBInfoActivity.this,
							getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else if(msg.arg1 ==1){
					//arg1==1表示没有更多数据
					Toast toast = Toast.makeText(QYBInfoActivity.this,
							getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else{
					qybCommentsListViewAdapter.notifyDataSetChanged();
				}

				pullToRefreshListView_comments.onRefreshComplete();
				break;

			case UPDATE_LISTVIEW:
				// First load: refresh the rows without toasts or a refresh indicator.
				qybCommentsListViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE_UI:
				updateUI();
				break;
			case FILE_UPLOADIMAG_SUCCESS:
				//图片上传成功



				ViewUtil.setViewHigh(gridView_talk_imgs, ((float)Math.ceil(talkImgsShowGridViewAdapter.getCount()/5.0))*(float)0.2, SystemUtil.dip2px(QYBInfoActivity.this, 10));
				//Notify
				talkImgsShowGridViewAdapter.notifyDataSetChanged();
				if(gridView_talk_imgs.getVisibility()!=View.VISIBLE){
					gridView_talk_imgs.setVisibility(View.VISIBLE);
				}
				bt_send.setVisibility(View.VISIBLE);

				break;
			case CHAT_SEND_SUCCESS:
				// After a send, the pending image grid is hidden, the text cleared and the new
				// comment shown.
				if(gridView_talk_imgs.getVisibility()!=View.GONE){
					gridView_talk_imgs.setVisibility(View.GONE);
				}

				//清空输入框
				et_speak.setText("");
				//刷新消息
				qybCommentsListViewAdapter.notifyDataSetChanged();
				// Clears the uploaded names so the next send starts with no images.
				talkImgsShowGridViewAdapter.lstData.clear();

				//自动定位到最上方
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(comments.size()>0){
							pullToRefreshListView_comments.getRefreshableView().setSelection(0);//listview自动滚动到最顶部
						}
					}
				}, 500);

				break;
			case LOVE_JOIN_SUCCESS:
				//加入圈成功
				initUI_layout_qyb_buttom();
				break;
			default:
				break;


			}
		}
	}


	//--------------表情相关-------------------------------------------------
	private ViewGroup layout_emoji;
	private EditText et_speak;
	private EmojiAdapter mEmojiAdapter;
	private GridView mEmotionGridView;
	private ToggleButton toggleButton_emoji;
	private ToggleButton toggleButton_add_img;
	private Button bt_send;
	private Button bt_add_camera;
	private Button bt_add_album;
	private ViewGroup layout_affix;

	/**
	 * Opening one panel hides the other and unchecks its toggle, which re-enters this method with
	 * isChecked false for that toggle.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.toggleButton_emoji:
			if(isChecked){
				layout_emoji.setVisibility(View.VISIBLE);
				layout_affix.setVisibility(View.GONE);
				toggleButton_add_img.setChecked(false);
			}else{
				layout_emoji.setVisibility(View.GONE);
			}
			break;

		case R.id.toggleButton_add_img:
			if(isChecked){
				layout_affix.setVisibility(View.VISIBLE);
				layout_emoji.setVisibility(View.GONE);
				toggleButton_emoji.setChecked(false);
			}else{
				layout_affix.setVisibility(View.GONE);
			}
			break;
		}
		//隐藏或打开软键盘
		InputMethodManager imm = (InputMethodManager)buttonView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		mainApplication.logUtil.d("imm.isActive():"+imm.isActive());
		if(isChecked){
			// On check, whether the keyboard was active is saved in the text field's tag and the
			// keyboard is hidden; on uncheck it is toggled back only if that saved value was true.
			et_speak.setTag(imm.isActive());//保存上次状态
			if(imm.isActive()){//隐藏软键盘
				imm.hideSoftInputFromWindow(buttonView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			}
		}else {
			if((Boolean)et_speak.getTag()){//打开软键盘
				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}

	/**
	 * Inserts the clicked emoji at the cursor as an ImageSpan over the emoji's display name, so
	 * the field's plain text, and the contents sent, hold the display name.
	 */
	private AdapterView.OnItemClickListener emojiOncListener =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (view instanceof ImageView) {
				Drawable drawable = ((ImageView)view).getDrawable();
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					EmojiInfo emoji = (EmojiInfo) mEmojiAdapter.getItem(position);

					Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
					// The span is a square pl_emoji pixels on each side; a non-positive size is
					// clamped to 0.
					int width = getResources().getDimensionPixelSize(R.dimen.pl_emoji);
					int height = width;

					if(width <= 0) width = 0;
					if(height <= 0) height = 0;

					mDrawable.setBounds(0, 0, width, height);

					ImageSpan span = new ImageSpan(mDrawable);
					SpannableString spannableString = new SpannableString(emoji.getDisplayName());
					spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					Editable dEditable = et_speak.getEditableText();
					// The span goes in at the cursor rather than at the end of the text.
					int index =et_speak.getSelectionStart();
					dEditable.insert(index, spannableString);
				}
			}
		}
	};
	private SimpleDateFormat sdf;
	private ImgsShow2GridViewAdapter talkImgsShowGridViewAdapter;
	private GridView gridView_talk_imgs;
	/**
	 * Set when the camera is launched and read back in onActivityResult to find the captured file.
	 */
	private String filename_last;





}
