/*
 * Shows one XZ record's header (author, avatar, time, title, content, distance, pictures) above a
 * pull-to-refresh list of its comments, with a compose bar for text, emoji and attached pictures.
 * onCreate reads the XZ from the launching Intent, builds the views, then asks the server for the
 * record's details and for the first page of comments. Each request gets its own inner response
 * handler, which parses the JSON, changes the shared state (xz, comments, pageInfo, or the compose
 * grid's lstData) and then posts a Message to RootHandler, which makes the matching view change. A
 * picture taken with the camera or picked from the album comes back through onActivityResult, is
 * scaled and saved into the cache folder, and is then uploaded. The returned Img is added to the
 * compose grid, and sending joins those image names with the text and prepends the new comment to
 * the list.
 */
package com.beltevan.qingyu.xz;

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
import com.beltevan.qingyu.pojo.XZ;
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

public class XZInfoActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener,CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Request code for both the camera and the album Intents, so onActivityResult handles either
	 * source in a single case.
	 */
	public static final int GET_IMG = 11;
	public static final int requestcode = 23;
	/**
	 * Name of the file the camera was told to write into; onActivityResult needs it to find the
	 * photo, because the result Intent is then null.
	 */
	private String filename_last;
	
	public TitelCustom titelCustom;
	private PullToRefreshListView pullToRefreshListView_xzs;
	private ListView listViewComments;
	private GKHTCommentsListViewAdapter gkhtCommentsListViewAdapter;
	
	//xz顶部信息块
	private TextView tv_name;
	private TextView tv_time;
	private TextView tv_titel;
	private TextView tv_content;
	private TextView tv_jl;
	private TextView tv_comment_num;
	private GridView gridView_imgs;
	private ImageView img_icon;
	private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
	/**
	 * The record being shown: first the copy passed in the Intent, then replaced by the server's
	 * copy once lookinfo is parsed.
	 */
	private XZ xz;
	/**
	 * Paging state for the comment list; the page number is raised only after a normal or bottom
	 * load that returns at least one comment.
	 */
	private PageInfo pageInfo;
	/**
	 * The same list object is handed to gkhtCommentsListViewAdapter, so response handlers change
	 * it in place and RootHandler only has to call notifyDataSetChanged.
	 */
	private ArrayList<Comment> comments;
	private DisplayImageOptions options;
	private SimpleDateFormat sdf;
	
	//表情
	private GridView mEmotionGridView;
	private EmojiAdapter mEmojiAdapter;
	//发表
	private Button bt_send;
	private EditText et_speak;
	private ToggleButton toggleButton_emoji;
	private GridView gridView_talk_imgs;
	private ImgsShow2GridViewAdapter talkImgsShowGridViewAdapter;
	private ToggleButton toggleButton_add_img; 
	private ViewGroup layout_affix;
	private Button bt_add_camera;
	private Button bt_add_album;
	
	
	private ViewGroup layout_emoji;
	
	/**
	 * Every response handler posts its result here, and all view changes are made in this handler.
	 */
	private RootHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xz_info);
		
		// Used both for the header time and for each comment's time_show, so every time on this
		// screen shares one format.
		sdf = new SimpleDateFormat(getString(R.string.dateformat42));
		
		handler = new RootHandler();
		mainApplication.logUtil.d("onCreate");
		// These options are used only for the author's avatar in the header, and head_default is
		// shown while loading, for an empty Uri and on failure.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default) // 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.head_default)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.head_default) // 设置图片加载或解码过程中发生错误显示的图片					
		.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.build();// 构建完成
		
		// Restores the pending camera file name, since this activity may be rebuilt while the
		// camera app is in front, which would otherwise lose the name before the photo comes back.
		if(savedInstanceState!=null) filename_last=savedInstanceState.getString("filename_last");
		// The guards keep existing objects if they are already set; on a fresh instance both
		// fields are null, so new ones are made.
		if(pageInfo==null) pageInfo=new PageInfo();
		if(comments==null) comments=new ArrayList<Comment>();
		
		if(getIntent()!=null){
			xz=(XZ)getIntent().getSerializableExtra(XZ.class.getName());
		}
		// Views are built before any request starts, because the response handlers write into
		// these views and adapters.
		initUI();
		getData_xz_xzinfo();
		// The first load passes false for both flags, so its response takes the plain append path
		// and raises the page counter once.
		getData_xz_contentslist(false, false, progressDialogFragment);
	}
	@Override
	public void onBackPressed() {
		mainApplication.logUtil.d("onBackPressed");
		// Back and the title's left button both close the screen through the same call with
		// RESULT_OK.
		mainApplication.finishActivity(this,RESULT_OK, 0, null);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch (requestCode){
			case GET_IMG:
				ContentResolver cr = this.getContentResolver();  
				Uri mImageCaptureUri=null;
				//照相
				Bitmap bitmap=null;
				// A null result Intent is the camera case with EXTRA_OUTPUT set, so the photo is
				// read back from the file named by filename_last, decoded upright with its side
				// capped at 800.
				if (data == null) {
					try {
						bitmap=BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last,800);
					} catch (Exception e) {
						e.printStackTrace();
						// If decoding fails, the break leaves the whole case, so nothing is saved
						// or uploaded.
						break;
					}
				} 
				else if((mImageCaptureUri=data.getData())!=null){//相册
					bitmap=BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
				}
				else {
					mImageCaptureUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					bitmap = (Bitmap)data.getExtras().get("data");
					bitmap=BitmapUtil.scaleToMaxSide(bitmap,800);
					bitmap=BitmapUtil.getBitmap_portrait(cr,mImageCaptureUri,bitmap);
				}
				
				mainApplication.logUtil.d("mImageCaptureUri:"+mImageCaptureUri);
				mainApplication.logUtil.d("bitmap.getWidth()"+bitmap.getWidth());
				mainApplication.logUtil.d("bitmap.getHeight()"+bitmap.getHeight());
				
				String newFolderPath=getCacheDir().getPath()+"/imgCache";
				String fileName = null;
				
				// The Uri is null only after the camera-file branch; the picker and thumbnail
				// branches both leave a Uri set.
				if(mImageCaptureUri==null){
					fileName=filename_last;
				}
				else {
					//本地选择照片的路径
					String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
					mainApplication.logUtil.d("img_path:"+img_path);
					fileName=img_path.substring(img_path.lastIndexOf("/")+1,img_path.length());
				}
				fileName="img_"+System.currentTimeMillis()+".jpg";
				mainApplication.logUtil.d("fileName:"+fileName);
				File newFile=null;
				// Upload happens only when the bitmap was written and the file is not empty; a
				// zero-length file is treated like a failed save.
				if((newFile=BitmapUtil.save_BitmapToFile(bitmap, newFolderPath,fileName))!=null && newFile.length()>0){
					mainApplication.logUtil.d("压缩成功");
					//上传照片
					getData_file_uploadImag(newFile,null,newFile.getAbsolutePath());

				}
				else{
					mainApplication.logUtil.d("压缩失败");
				}
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch(v.getId())
		{
		case R.id.bt_send:
			String contents=et_speak.getText().toString().trim();
			String img=null;
			// Joins the attached image names with commas, so two pictures named a.jpg and b.jpg
			// give "a.jpg,b.jpg"; with no pictures img stays null and no img parameter is sent.
			for(int i=0;i<talkImgsShowGridViewAdapter.lstData.size();i++){
				if(img==null) img=talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
				else img+=","+talkImgsShowGridViewAdapter.lstData.get(i).getImagename();
			}
			getData_xz_addcontents(contents,img);
			break;
		case R.id.bt_add_album:
			 try {
			 	 intent = new Intent();
	             intent.setType("image/*");
	             intent.setAction(Intent.ACTION_GET_CONTENT);
	             startActivityForResult(intent,GET_IMG);  	                       
	         } 
			 catch (ActivityNotFoundException e) {
	             e.printStackTrace();
	         }
			break;
		case R.id.bt_add_camera:
			 try {
	             intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	             intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
	             // An output file is given to the camera only when an SD card is present; without
	             // one the camera returns just a thumbnail in the extras, which onActivityResult
	             // handles in its last branch.
	             if(SystemUtil.hasSdcard(this)){
            	 	// The timestamp makes each photo's file name new, and the name is kept in
            	 	// filename_last for onActivityResult and onSaveInstanceState.
            	 	filename_last=  "img_"+System.currentTimeMillis()+ ".jpg";
            	 	Uri u=Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+ "/QingYu/pic/" + File.separator,filename_last));
            	 	intent.putExtra(MediaStore.EXTRA_OUTPUT, u);    
             	}      
	             startActivityForResult(intent, GET_IMG);	                       
	         } catch (Exception e) {
	             e.printStackTrace();
	         } 
			break;
		case R.id.img_title_left:mainApplication.finishActivity(this,RESULT_OK, 0, null);break;
		case R.id.img_title_right:mainApplication.startActivityForResult(this, GKHTAddFinalActivity.class, RESULT_OK, requestcode, null);break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pending camera file name before super stores the rest of the state, so it
		// comes back in onCreate.
		outState.putString("filename_last", filename_last);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull on the list loads the next page and appends it (ifBottomAdd true), with no
		// progress dialog.
		getData_xz_contentslist(false, true,null);
	}
	
	private void initUI(){
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom=(TitelCustom)findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		pullToRefreshListView_xzs=(PullToRefreshListView)findViewById(R.id.pullToRefreshListView_xzs);
		initUI_listView_comments();
		initUI_talk_forum();
		
	}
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
		mEmojiAdapter=new EmojiAdapter(getBaseContext(),EmojiUtil.getEmojiList());
		mEmotionGridView.setAdapter(mEmojiAdapter);
		mEmotionGridView.setOnItemClickListener(emojiOncListener);
		
		
		bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
		bt_add_album = (Button) findViewById(R.id.bt_add_album);
		bt_add_camera.setOnClickListener(this);
		bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		bt_add_album.setOnClickListener(this);
		bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		
		toggleButton_emoji=(ToggleButton)findViewById(R.id.toggleButton_emoji);
		toggleButton_emoji.setOnCheckedChangeListener(this);
		toggleButton_add_img=(ToggleButton)findViewById(R.id.toggleButton_add_img);
		toggleButton_add_img.setOnCheckedChangeListener(this);
		layout_affix=(ViewGroup)findViewById(R.id.layout_affix);
		layout_emoji=(ViewGroup)findViewById(R.id.layout_emoji);
		initUI_et_speak();
		gridView_talk_imgs=(GridView)findViewById(R.id.gridView_talk_imgs);
		// The compose grid starts empty; uploads add to its lstData and a send clears it again.
		talkImgsShowGridViewAdapter=new ImgsShow2GridViewAdapter(this,new ArrayList<Img>(),false,true,new ImgsShow2GridViewAdapter.DeleteImgInterface(){
			@Override
			public boolean onDeleteImg(int position) {
				// After a picture is deleted, the send button stays visible only while there is
				// text or a picture left, and the grid hides once it has no pictures.
				if(et_speak.getText().toString().length()>0||talkImgsShowGridViewAdapter.lstData.size()>0){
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
		
		// 设置GridView项布局参数	
		ViewUtil.setViewHigh(gridView_talk_imgs,(float)Math.ceil(talkImgsShowGridViewAdapter.getCount()/5.0)*0.2f,SystemUtil.dip2px(this, 10.0f));
	}
	private void initUI_listView_comments() {
		pullToRefreshListView_xzs.setOnRefreshListener(this);
		// The inner ListView is used directly so the record's header can be attached above the
		// comments.
		listViewComments=pullToRefreshListView_xzs.getRefreshableView();
		View gkht_top=LayoutInflater.from(this).inflate(R.layout.item_listview_gkht_top, null);
		
		tv_name=(TextView)gkht_top.findViewById(R.id.tv_name); 
		tv_time=(TextView)gkht_top.findViewById(R.id.tv_time); 
		tv_titel=(TextView)gkht_top.findViewById(R.id.tv_titel); 
		tv_content =(TextView)gkht_top.findViewById(R.id.tv_content); 
		tv_jl=(TextView)gkht_top.findViewById(R.id.tv_jl); 
		tv_comment_num =(TextView)gkht_top.findViewById(R.id.tv_comment_num); 
		gridView_imgs=(GridView)gkht_top.findViewById(R.id.gridView_imgs); 
		img_icon=(ImageView)gkht_top.findViewById(R.id.img_icon); 

		// The header is filled from the Intent's XZ at once, and filled again once the server's
		// copy arrives.
		updateUI_gkht_top();
		// The header is added before setAdapter, which older ListView versions require.
		listViewComments.addHeaderView(gkht_top);
		
		
		gkhtCommentsListViewAdapter=new GKHTCommentsListViewAdapter(this,comments,3);
		listViewComments.setAdapter(gkhtCommentsListViewAdapter);
	}
	
	private void initUI_et_speak(){
		et_speak.addTextChangedListener(new TextWatcher(){  
	        public void beforeTextChanged(CharSequence s, int start, int count,  
	        		int after) {  
	        
	        } 

	        public void onTextChanged(CharSequence s, int start, int before,  
	        		int count) {  
	        	
	        }  

            @Override  
            public void afterTextChanged(Editable s) {  
            	 // Any text or any attached picture makes the send button visible; typing also
            	 // closes the picture panel.
            	 if(s.toString().length()>0||talkImgsShowGridViewAdapter.lstData.size()>0){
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
				switch (event.getAction()) {  
	            // Touching the input closes both the emoji and the picture panels and unchecks
	            // their toggles, so they cannot cover the keyboard; returning false lets the
	            // EditText handle the touch as usual.
	            case MotionEvent.ACTION_DOWN:  
	            	toggleButton_add_img.setChecked(false);
	    			toggleButton_emoji.setChecked(false);
	                if (layout_emoji.getVisibility() != View.GONE) {
	                	layout_emoji.setVisibility(View.GONE);  
	                }
	                if (layout_affix.getVisibility() != View.GONE) {
	                	layout_affix.setVisibility(View.GONE);  
	                }
	                break;  
	            } 
				return false;
			}
        });  
	}
	
	private AdapterView.OnItemClickListener emojiOncListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Only an ImageView cell showing a BitmapDrawable is handled; other cells are ignored.
			if (view instanceof ImageView) {
				Drawable drawable = ((ImageView) view).getDrawable();

				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					EmojiInfo emoji = (EmojiInfo) mEmojiAdapter.getItem(position);
					Drawable mDrawable = new BitmapDrawable(
							getResources(),bitmap);

					// Width and height come from the pl_emoji dimension, and a value of zero or
					// less is clamped to 0.
					int width = getResources().getDimensionPixelSize(
							R.dimen.pl_emoji);
					int height = width;
					if (width <= 0) {
						width = 0;
					}
					if (height <= 0) {
						height = 0;
					}

					mDrawable.setBounds(0, 0, width, height);
					ImageSpan span = new ImageSpan(mDrawable);
					// The image span covers the whole display name, so the text keeps the emoji's
					// name while showing its picture, and the name is inserted at the cursor
					// position.
					SpannableString spannableString = new SpannableString(emoji
							.getDisplayName());
					spannableString.setSpan(span, 0, spannableString.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Editable dEditable = et_speak.getEditableText();
					int index = et_speak.getSelectionStart();

					dEditable.insert(index, spannableString);
				}
			}
		}
	};
	private void updateUI(){
		updateUI_gkht_top();
	}
	private void updateUI_gkht_top() {
		if(xz!=null){
			// When the anonymity flag is "1" the author shows as anonymous, any other value shows
			// the name, and an empty, null or "null" flag leaves the name view as it was.
			if(xz.getIs_anonymity()!=null&&!xz.getIs_anonymity().equals("")&&!xz.getIs_anonymity().equals("null")){
				switch(xz.getIs_anonymity()){
				case "1":tv_name.setText(this.getString(R.string.niming));break;
				default:tv_name.setText(StringUtil.nullToEmpty(xz.getName()));break;
				}
			}
			// With no avatar URL the image is cleared, so a stale avatar is never left showing.
			if(xz.getHead()!=null&&!xz.getHead().equals("")){
				BitmapUtil.displayNetImage(xz.getHead(), options, img_icon, mainApplication.setings.getNetType(), false,null);
			}else{
				img_icon.setImageBitmap(null);
			}
			// Times are in seconds; 0 means no time, and the old text is kept.
			if(xz.getTime()!=0){
				tv_time.setText(DateFormat.getDateForSeconds(xz.getTime(), sdf));
			}
			if(xz.getTitle()!=null&&!xz.getTitle().equals("")&&!xz.getTitle().equals("null")){
				tv_titel.setText(StringUtil.nullToEmpty(xz.getTitle()));
			}
			if(xz.getContent()!=null&&!xz.getContent().equals("")&&!xz.getContent().equals("null")){
				tv_content.setText(StringUtil.nullToEmpty(xz.getContent()));
			}
			ViewUtil.textview_showNum(tv_comment_num, xz.getGradenumber(),true);
			// The distance is divided by 1000 and shown with two decimals, so 2500 becomes 2.50km;
			// a distance of 0 hides the view.
			if(xz.getDistance()!=0){
				tv_jl.setText(String.format("%.2f",xz.getDistance()/1000)+"km");
				tv_jl.setVisibility(View.VISIBLE);
			}
			else{
				tv_jl.setText("");
				tv_jl.setVisibility(View.GONE);
			}
			// A null picture list is replaced by an empty one, so the adapter always gets a list.
			if(xz.getImgs()==null){
				xz.setImgs(new ArrayList<Img>());
			}
			imgsShowGridViewAdapter=new ImgsShow2GridViewAdapter(this, xz.getImgs(),false,false,null);
			gridView_imgs.setAdapter(imgsShowGridViewAdapter);
			// The height value is 0.5 per row of two pictures: three pictures need ceil(1.5)=2
			// rows, which gives 1.0.
			ViewUtil.setViewHigh(gridView_imgs,0.5f*(float)Math.ceil(imgsShowGridViewAdapter.getCount()/2.0),0);
		}
	}
	
	
	private void getData_xz_addcontents(String contents,String img){
		// A local copy of the new comment is built from the input and the user's profile, with the
		// time in seconds, and it is handed to the response handler as "comment".
		Comment comment=new Comment();
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("lookid", xz.getLookid());
		if(contents!=null&&!contents.equals("")){
			params.put("contents", contents);
			comment.setContents(contents);
		}
		// Picture Img objects are copied into a new list, so clearing the compose grid after
		// sending leaves this comment's pictures alone.
		if(img!=null){
			params.put("img", img);
			ArrayList<Img> imgs=new ArrayList<Img>();
			imgs.addAll(talkImgsShowGridViewAdapter.lstData);
			comment.setImgs(imgs);
		}
		
		comment.setTime(System.currentTimeMillis()/1000);
		comment.setHead(mainApplication.getUserInfo().getHead());
		comment.setName(mainApplication.getUserInfo().getName());
		comment.setCurrname(mainApplication.getUserInfo().getName());
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new  ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("comment", comment);
		lstParamInfo.add(paramInfo);
		
		// The response handler puts the server's comment at the top, or this local copy if the
		// response cannot be parsed.
		APIUtil.request(this, 2, "api/looking/addcontents",params,XZ_addcontents_HttpResponseHandler.class,lstParamInfo);
	}
	private void getData_file_uploadImag(File image,Bitmap bitmap,String filePath){
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		try {
			// If the file cannot be opened, the FileNotFoundException skips the request, so no
			// upload starts and the picture is not added.
			params.put("image", image);
			
			ArrayList<APIUtil.ParamInfo> lstParamInfo=new  ArrayList<APIUtil.ParamInfo>();
			// The local path goes along with the request so the upload handler can record it on
			// the returned Img.
			APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("filePath", filePath);
			lstParamInfo.add(paramInfo);
			
			APIUtil.request(this, 2, "api/file/uploadimg",params,File_uploadImag_HttpResponseHandler.class,lstParamInfo);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	private void getData_xz_xzinfo(){
		// Without an XZ there is no lookid to send, so neither request is made.
		if(xz!=null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			params.put("lookid", xz.getLookid());
			APIUtil.request(this, 2, "api/looking/lookinfo",params,XZ_xzinfo_HttpResponseHandler.class);
		}
	}
	private void getData_xz_contentslist(boolean ifTopAdd,boolean ifBottomAdd,ProgressDialogFragment progressDialogFragment){
		if(xz!=null){
			RequestParams params = new RequestParams();
			params.put("ucode", mainApplication.getUserInfo().getUcode(this));
			// A top load always asks for page 1; any other load asks for the page after the last
			// one stored, so each successful append moves one page further.
			if(ifTopAdd) params.put("page", 1);
			else params.put("page", pageInfo.getPage()+1);
			
			params.put("pagesize", pageInfo.getNumberofpage());
			
			params.put("lookid", xz.getLookid());
			
			ArrayList<APIUtil.ParamInfo> lstParamInfo=new  ArrayList<APIUtil.ParamInfo>();
			// The two flags and the dialog are passed along so the response handler, which reads
			// values of these names, can pick where to put the new page.
			APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
			lstParamInfo.add(paramInfo);
			APIUtil.ParamInfo paramInfo1=new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
			lstParamInfo.add(paramInfo1);
			APIUtil.ParamInfo paramInfo2=new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
			lstParamInfo.add(paramInfo2);
			APIUtil.request(this, 2, "api/looking/contentslist",params,XZ_contentslist_HttpResponseHandler.class,lstParamInfo);
		}
	}
	public class XZ_xzinfo_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public XZ_xzinfo_HttpResponseHandler() {
			super();
			init();
		}
		private void init() {

			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg=new Message();
					
					Gson gson=new Gson();
					XZ xz_crt = null;
					try {
						xz_crt = gson.fromJson(data, XZ.class);
						// The server gives picture URLs as strings; each is wrapped in an Img with
						// that URL, so the header grid adapter gets Img objects.
						if(xz_crt.getImg()!=null&&xz_crt.getImg().size()>0){
							ArrayList<Img> imgs_crt=new ArrayList<Img>();
							for(int j=0;j<xz_crt.getImg().size();j++){
								Img img_crt=new Img();
								img_crt.setUrl(xz_crt.getImg().get(j));
								imgs_crt.add(img_crt);
							}
							xz_crt.setImgs(imgs_crt);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					// If parsing fails, xz_crt stays null and the current record and header are
					// kept.
					if(xz_crt!=null){
						xz=xz_crt;
						msg.what=RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}
					
					
					return false;
				}
				@Override
				public boolean onCallbackFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					
					return super.onCallbackFailure(arg0, arg1, arg2, arg3);
				}	
			});
		}
	}
	public class XZ_contentslist_HttpResponseHandler extends BaseAsyncHttpResponseHandler {


		public XZ_contentslist_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		private void init() {
			setCallback(new Callback() {
            	@Override
            	public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg=new Message();
					
					Gson gson=new Gson();
					Type type = new TypeToken<ArrayList<Comment>>(){}.getType();
					ArrayList<Comment> comments_crt = null;
					PageInfo pageInfo_crt=new PageInfo();
					try {
						comments_crt = (ArrayList<Comment>) DataUtil.getInstance().getArrayPageInfo(data,"data", type,"paging",pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Boolean isHasNewData=false;
					if(comments_crt!=null){
						if(comments_crt.size()>0){
							// A top load inserts, walking from the last item to the first, only
							// the comments whose time is later than the response's first item,
							// each at index 0; with times 100, 105 and 90 only 105 is inserted.
							if(ifTopAdd){
								Comment comment_first=comments_crt.get(0);
								for(int i=comments_crt.size()-1;i>=0;i--){
									Comment comment_crt = comments_crt.get(i);
									if(comment_crt.getTime()>(comment_first.getTime())){
										
										comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf)); 
										
										if(comment_crt.getImg()!=null&&comment_crt.getImg().size()>0){
											ArrayList<Img> imgs_crt=new ArrayList<Img>();
											for(int j=0;j<comment_crt.getImg().size();j++){
												Img img_crt=new Img();
												img_crt.setUrl(comment_crt.getImg().get(j));
												imgs_crt.add(img_crt);
											}
											comment_crt.setImgs(imgs_crt);
										}
										comments.add(0, comment_crt);
										isHasNewData=true;
									}
								}
							}
							else if(ifBottomAdd){
								for(int i=0;i<comments_crt.size();i++){
									Comment comment_crt = comments_crt.get(i);
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf)); 
									if(comment_crt.getImg()!=null&&comment_crt.getImg().size()>0){
										ArrayList<Img> imgs_crt=new ArrayList<Img>();
										for(int j=0;j<comment_crt.getImg().size();j++){
											Img img_crt=new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
								}
								isHasNewData=true;
								pageInfo.setPage(pageInfo.getPage()+1);
								comments.addAll(comments_crt);
							}
							else{
								for(int i=0;i<comments_crt.size();i++){
									Comment comment_crt = comments_crt.get(i);
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf)); 
									
									if(comment_crt.getImg()!=null&&comment_crt.getImg().size()>0){
										ArrayList<Img> imgs_crt=new ArrayList<Img>();
										for(int j=0;j<comment_crt.getImg().size();j++){
											Img img_crt=new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
								}
								isHasNewData=true;
								pageInfo.setPage(pageInfo.getPage()+1);
								comments.addAll(comments_crt);
							}
						}
					}
					// arg1 set to 1 tells RootHandler that nothing was added, so it shows a "no
					// new data" or "no more data" toast instead of refreshing the list.
					if(!isHasNewData){
						msg.arg1=1;
					}
					
					
					// The message type follows the flags: a top load gets ADD_TOP, a bottom load
					// ADD_BUTTOM and any other load UPDATE_LISTVIEW, which only refreshes the list
					// and shows no toast.
					if(ifTopAdd){
						msg.what=RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					}
					else if(ifBottomAdd){
						msg.what=RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					}
					else{
						msg.what=RootHandler.UPDATE_LISTVIEW;
					}
					handler.sendMessage(msg);
            		return false;
            	}
            });
		}

	
	}
	public class XZ_addcontents_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		/**
		 * The local comment built in getData_xz_addcontents, used when the server's reply cannot
		 * be parsed.
		 */
		private Comment comment;
		
		public Comment getComment() {
			return comment;
		}

		public void setComment(Comment comment) {
			this.comment = comment;
		}
		public XZ_addcontents_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		@Override
		public void onStart() {
			super.onStart();
		}
		@Override
		public void onFinish() {
			super.onFinish();
		}
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
			super.onFailure(arg0, arg1, arg2, arg3);
		}
		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
            	@Override
            	public boolean onCallbackSuccess(String data) {
					Gson gson=new Gson();
					Comment comment_crt = null;
					try {
						comment_crt = gson.fromJson(data, Comment.class);
						if(comment_crt.getImg()!=null&&comment_crt.getImg().size()>0){
							ArrayList<Img> imgs_crt=new ArrayList<Img>();
							for(int j=0;j<comment_crt.getImg().size();j++){
								Img img_crt=new Img();
								img_crt.setUrl(comment_crt.getImg().get(j));
								imgs_crt.add(img_crt);
							}
							comment_crt.setImgs(imgs_crt);
						}
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					// The server's version is preferred; if parsing failed the local copy goes in,
					// and if both are null nothing is added, but CHAT_SEND_SUCCESS is still
					// posted.
					if(comment_crt!=null){
						comments.add(0, comment_crt);
					}
					else{
						if(comment!=null) comments.add(0, comment);
					}
					
					Message message =new Message();
					message.what=RootHandler.CHAT_SEND_SUCCESS;
					handler.sendMessage(message);
            		return false;
            	}
            });
		}

	
	}
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		/**
		 * Local path of the uploaded file, stored on the returned Img as path_sd.
		 */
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
		public File_uploadImag_HttpResponseHandler() {
			super();
			init();
		}
		@Override
		public void onFinish() {
			super.onFinish();
			// Removes the progress entry keyed by the app_handle_img string once the request ends,
			// whether it worked or not.
			progressDialogFragment.removeProgress(XZInfoActivity.this.getString(R.string.app_handle_img));
		}
		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();

					Gson gson = new Gson();
					Img img = null;
					try {
						// The parsed Img gets the local path and is added to the compose grid's
						// list; if parsing throws, nothing is added, but the success message is
						// still sent and only redraws the grid.
						img = gson.fromJson(data, Img.class);
						
						img.setPath_sd(filePath);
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

	private class RootHandler extends Handler{
		/**
		 * Message codes sent by the response handlers; for the two paging codes, arg1 equal to 1
		 * means no comments were added.
		 */
		public static final int UPDATE_LISTVIEW_ADD_TOP=1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM=2;
		public static final int UPDATE_LISTVIEW=4;
		public static final int UPDATE_UI=5;
		public static final int FILE_UPLOADIMAG_SUCCESS=6;
		public static final int CHAT_SEND_SUCCESS=7;
		
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			Toast toast=null;
			switch(msg.what){
			case UPDATE_LISTVIEW_ADD_TOP:
				if(msg.arg1==1){
					toast=Toast.makeText(XZInfoActivity.this, XZInfoActivity.this.getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				}else{
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}

				// onRefreshComplete is called whether or not data came, so the pull indicator
				// always closes.
				pullToRefreshListView_xzs.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if(msg.arg1==1){
					toast=Toast.makeText(XZInfoActivity.this, XZInfoActivity.this.getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else{
					gkhtCommentsListViewAdapter.notifyDataSetChanged();
				}

				pullToRefreshListView_xzs.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW:
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE_UI:
				updateUI();
				break;
			case FILE_UPLOADIMAG_SUCCESS:
				// The grid's height is worked out again from the new picture count before
				// redrawing, using the same five-per-row rule as in initUI_talk_forum.
				ViewUtil.setViewHigh(gridView_talk_imgs,(float)Math.ceil(talkImgsShowGridViewAdapter.getCount()/5.0)*0.2f,SystemUtil.dip2px(XZInfoActivity.this, 10.0f));
				talkImgsShowGridViewAdapter.notifyDataSetChanged();
				if(gridView_talk_imgs.getVisibility()!=View.VISIBLE) gridView_talk_imgs.setVisibility(View.VISIBLE);
				bt_send.setVisibility(View.VISIBLE);
				break;
			case CHAT_SEND_SUCCESS:
				// The picture list is cleared before the text, so the text watcher fired by
				// setText("") sees no text and no pictures and hides the send button.
				talkImgsShowGridViewAdapter.lstData.clear();
				if(gridView_talk_imgs.getVisibility()!=View.GONE) gridView_talk_imgs.setVisibility(View.GONE);
				et_speak.setText("");
				gkhtCommentsListViewAdapter.notifyDataSetChanged();
				// The 500 ms delay gives the list time to lay out the changed data before it
				// scrolls to the top, where the new comment was put.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(comments.size()>0){
							pullToRefreshListView_xzs.getRefreshableView().setSelection(0);
						}
					}
				}, 500);
				break;
			}
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The two panels exclude each other: turning one on hides the other panel and unchecks its
		// toggle, which runs this method again for that toggle with isChecked false.
		switch(buttonView.getId()){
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
		
		InputMethodManager imm=(InputMethodManager)buttonView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mainApplication.logUtil.d("imm.isActive():"+imm.isActive());
		// When a panel opens, whether the keyboard was active is stored in et_speak's tag and the
		// keyboard is hidden; when a panel closes, the keyboard is toggled back only if that
		// stored value is true.
		if(isChecked)
		{
			et_speak.setTag(imm.isActive());
			if(imm.isActive()){
			      //隐藏软键盘  
				imm.hideSoftInputFromWindow(buttonView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   
			}
		}else if((Boolean)et_speak.getTag()){
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
}
