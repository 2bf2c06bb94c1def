/*
 * Shows one merchant's comments in a pull-to-refresh list and loads them page by page from the
 * server. onCreate reads the merchant id from the intent, binds the list to an adapter over the
 * shared comments list and starts a first load. Pulling down asks for page 1 and prepends only
 * newer comments; pulling up asks for the page after pageInfo and appends.
 * Merchants_contentslis_HttpResponseHandler parses each reply, edits comments and pageInfo, then
 * posts a message to CommentsActivityHandler, whose what names the load kind and whose arg1 holds
 * the outcome. That handler refreshes the adapter or shows a toast, and a successful add screen
 * result triggers a top reload.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.CommentsListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CommentsFinalActivity extends BaseFinalActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2
{
	public static final String  MERCHANTS_ID="merchantsid";
	private TitelCustom titelCustom;
	private PullToRefreshListView listView_comments;
	private ListView listViewComments;
	private CommentsListViewAdapter commentsListViewAdapter;
	private CommentsActivityHandler handler;
	/**
	 * Stays -1 when the intent carries no "uid" extra, and -1 is then still sent as the
	 * merchantsid parameter.
	 */
	private long merchantsid=-1;
	/**
	 * The same list instance is handed to the adapter, so rows the response callback adds appear
	 * once notifyDataSetChanged runs.
	 */
	private ArrayList<Comment> comments;
	/**
	 * Holds the last page and total count adopted from an initial or bottom load; top reloads
	 * never change it.
	 */
	private PageInfo pageInfo;
	/**
	 * Pattern comes from a string resource and is used to fill each comment's time_show.
	 */
	private SimpleDateFormat sdf;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		sdf=new SimpleDateFormat(getString(R.string.dateformat42));
		// Handler() with no Looper binds to the thread running onCreate, so handleMessage runs on
		// that thread.
		if (handler==null)
		{
			handler=new CommentsActivityHandler();
		}
		if (this.getIntent()!=null)
		{
			merchantsid=getIntent().getLongExtra("uid", -1);
		}
		if (comments==null)
		{
			comments=new ArrayList<Comment>();
		}
		if (pageInfo==null)
		{
			pageInfo=new PageInfo();
		}
		
		initUI();
		
		// Both flags false marks the first load, which appends rows and adopts the reply's paging,
		// then is answered as UPDATE_LISTVIEW.
		getData_merchants_contentslis(false, false, progressDialogFragment);
	}
	
	/**
	 * 初始化界面
	 */
	private void initUI()
	{
		this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		
		titelCustom=(TitelCustom)findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		
		listView_comments=(PullToRefreshListView)findViewById(R.id.listView_comments);
		this.initUI_listView_comments();
	}
	
	/**
	 * 初始化界面listView_comments
	 */
	private void initUI_listView_comments()
	{
		commentsListViewAdapter=new CommentsListViewAdapter(this, comments);
		listView_comments.setAdapter(commentsListViewAdapter);
		
		listViewComments=listView_comments.getRefreshableView();
		listView_comments.setOnRefreshListener(this);
	}
	
	private void getData_merchants_contentslis(boolean ifTopAdd,boolean ifBottomAdd,ProgressDialogFragment progressDialogFragment)
	{
		RequestParams params=new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		// A top reload always asks for page 1; otherwise the next page is asked for, e.g. page 3
		// after page 2 was adopted into pageInfo.
		if (ifTopAdd)
		{
			params.put("page", 1);
		}else 
		{
			params.put("page", pageInfo.getPage()+1);
		}
		params.put("pagesize", pageInfo.getNumberofpage());
		params.put("merchantsid", merchantsid);
		
		// The flags and dialog travel with the request; the response callback branches on ifTopAdd
		// and ifBottomAdd under these same names.
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo1=new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo1);
		APIUtil.ParamInfo paramInfo2=new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo2);
		APIUtil.request(this, 2, "api/merchants/contentslist", params, Merchants_contentslis_HttpResponseHandler.class,lstParamInfo);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestcode,int resultcode,Intent data)
	{
		if (resultcode==RESULT_OK)
		{
			switch (requestcode)
			{
				// After a successful add, the newest comments are pulled in at the top.
				case CommentAddFinalActivity.requestCode:
					getData_merchants_contentslis(true, false, null);
					break;
			}
		}
		super.onActivityResult(requestcode, resultcode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_title_left:
				finish();
				break;
			case R.id.img_title_right:
				// Forwards this activity's extras, so the add screen gets the same "uid" extra;
				// its OK result returns through onActivityResult.
				mainApplication.startActivityForResult(this, CommentAddFinalActivity.class, -1, CommentAddFinalActivity.requestCode, getIntent().getExtras());
				break;
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView)
	{
		// Pull down reloads page 1 without a progress dialog; only comments newer than the current
		// first row are kept.
		getData_merchants_contentslis(true, false, null);
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView)
	{
		// Pull up fetches pageInfo's page plus one and appends the whole reply.
		getData_merchants_contentslis(false, true, null);
	}
	
	private class CommentsActivityHandler extends Handler
	{
		public static final int UPDATE_LISTVIEW_ADD_TOP=1;//listview刷新加载顶部
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM=2;//listview刷新加载底部
		public static final int UPDATE_LISTVIEW=3;//listview刷新
		public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT=4;//初始化商圈分类数据
		
		@Override
		public void handleMessage(Message msg)
		{
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			// msg.arg1 carries the outcome: 2 means the reply failed to parse, 1 means nothing
			// new, 0 means rows were already added to comments.
			switch (msg.what)
			{
				case UPDATE_LISTVIEW_ADD_TOP:
					if (msg.arg1==2)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}else if (msg.arg1==1)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}else 
					{
						commentsListViewAdapter.notifyDataSetChanged();
					}
					// Called after every outcome so the pull indicator closes even on failure or
					// an empty reply.
					listView_comments.onRefreshComplete();
					break;
				case UPDATE_LISTVIEW_ADD_BUTTOM:
					if (msg.arg1==2)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}else if (msg.arg1==1)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}else 
					{
						commentsListViewAdapter.notifyDataSetChanged();
					}
					listView_comments.onRefreshComplete();
					break;
				case UPDATE_LISTVIEW:
					// The first load only notifies the adapter and shows no toast, so a failed or
					// empty first load leaves the list as it was.
					commentsListViewAdapter.notifyDataSetChanged();
					break;
			}
		}
	}
	
	public class Merchants_contentslis_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	{
		public Merchants_contentslis_HttpResponseHandler(Looper looper)
		{
			super(looper);
			// Running init in the constructor installs the callback as soon as the handler object
			// exists.
			init();
		}
		
		private void init()
		{
			setCallback(new BaseAsyncHttpResponseHandler.Callback()
			{
				@Override
				public boolean onCallbackSuccess(String data)
				{
					mainApplication.logUtil.d("data:" + data);
					// A new Message starts with arg1 0, which handleMessage reads as new data
					// unless a later step changes it.
					Message msg = new Message();
					Type type = new TypeToken<ArrayList<Comment>>(){}.getType();
					ArrayList<Comment> comments_crt = null;
					// Filled by the parse with the reply's "paging" block; only the bottom and
					// initial branches copy it into pageInfo.
					PageInfo pageInfo_crt = new PageInfo();
					try 
					{
						// If parsing fails, comments_crt stays null and arg1 = 2 reports the
						// failure to the UI handler.
						comments_crt = (ArrayList<Comment> ) DataUtil.getInstance().getArrayPageInfo(data,"data",type,"paging",pageInfo_crt);
					} catch (Exception e)
					{
						e.printStackTrace();
						msg.arg1 = 2;
					}
					Boolean isHasNewData = false;
					if (comments_crt != null && comments_crt.size() > 0)
					{
						if (ifTopAdd)
						{
							// only comments newer than the one currently shown first are prepended
							Comment comment_first = comments.size() > 0 ? comments.get(0) : null;
							// Walking the reply backwards while inserting at index 0 keeps its
							// order: for reply times [30, 20, 10] and a first shown time of 15, 10
							// is skipped, 20 is prepended, then 30, giving [30, 20, old rows].
							for (int i = comments_crt.size() - 1; i >= 0; i--)
							{
								Comment comment_crt = comments_crt.get(i);
								// With an empty list every reply row is accepted, because
								// comment_first is null.
								if (comment_first == null || comment_crt.getTime() > comment_first.getTime())
								{
									comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
									// Each url string from getImg() is wrapped in an Img and the
									// result stored with setImgs.
									if (comment_crt.getImg()!=null&&comment_crt.getImg().size()>0)
									{
										ArrayList<Img> imgs_crt=new ArrayList<Img>();
										for (int j = 0; j < comment_crt.getImg().size(); j++)
										{
											Img img_crt=new Img();
											img_crt.setUrl(comment_crt.getImg().get(j));
											imgs_crt.add(img_crt);
										}
										comment_crt.setImgs(imgs_crt);
									}
									comments.add(0, comment_crt);
									isHasNewData = true;
								}
							}
						} else if (ifBottomAdd)
						{
							// No time check here, so any non-empty page counts as new and is
							// appended in full.
							for (int i = 0; i < comments_crt.size(); i++)
							{
								Comment comment_crt = comments_crt.get(i);
								comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
								if (comment_crt.getImg()!=null&&comment_crt.getImg().size()>0)
								{
									ArrayList<Img> imgs_crt=new ArrayList<Img>();
									for (int j = 0; j < comment_crt.getImg().size(); j++)
									{
										Img img_crt=new Img();
										img_crt.setUrl(comment_crt.getImg().get(j));
										imgs_crt.add(img_crt);
									}
									comment_crt.setImgs(imgs_crt);
								}
							}
							isHasNewData = true;
							// Adopted only after a non-empty reply, so an empty page leaves the
							// next request pointing at the same page number.
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());

							comments.addAll(comments_crt);
						} else
						{
							// Same conversion as the bottom branch; the first load appends to the
							// list created in onCreate.
							for (int i = 0; i < comments_crt.size(); i++)
							{
								Comment comment_crt = comments_crt.get(i);
								comment_crt.setTime_show(DateFormat.getDateForSeconds(comment_crt.getTime(), sdf));
								if (comment_crt.getImg()!=null&&comment_crt.getImg().size()>0)
								{
									ArrayList<Img> imgs_crt=new ArrayList<Img>();
									for (int j = 0; j < comment_crt.getImg().size(); j++)
									{
										Img img_crt=new Img();
										img_crt.setUrl(comment_crt.getImg().get(j));
										imgs_crt.add(img_crt);
									}
									comment_crt.setImgs(imgs_crt);
								}
							}
							isHasNewData = true;
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());

							comments.addAll(comments_crt);
						}
					}
					// A top reload whose newest row is not newer than the first shown row ends
					// here with arg1 1, shown as the "no newest data" toast.
					if (!isHasNewData && msg.arg1 != 2)
					{
						msg.arg1 = 1;
					}
					// The mode flags pick which handler case runs, deciding which toast text
					// applies and whether the pull indicator is closed.
					if (ifTopAdd)
					{
						msg.what = CommentsActivityHandler.UPDATE_LISTVIEW_ADD_TOP;
					} else if (ifBottomAdd)
					{
						msg.what = CommentsActivityHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					} else
					{
						msg.what = CommentsActivityHandler.UPDATE_LISTVIEW;
					}

					// The message goes to the handler made in onCreate, which applies the adapter
					// refresh or toast on that thread.
					handler.sendMessage(msg);
					return false;
				}
			});
		}
	}
}
