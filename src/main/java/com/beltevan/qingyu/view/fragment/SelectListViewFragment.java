/*
 * Hosts a ListView whose adapter and item-tap callback come in through the constructor, so one
 * fragment class can list any BaseAdapter subtype T. The layout is inflated once and cached, and
 * initUI attaches the adapter and the tap listener at that point. onClick sends two toolbar ids to
 * the user list and nearby-shop screens through MainApplication.startActivity.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.view.activity.ShopsNearFinalActivity;
import com.beltevan.qingyu.view.activity.UsersFinalActivity;

@SuppressLint("ValidFragment")
public class SelectListViewFragment<T extends BaseAdapter> extends  Fragment implements View.OnClickListener{
	private SelectListViewFragmentHandler handler;
	private Activity activity;
	private MainApplication mainApplication;
	private View view_SelectListViewFragment;
    public ListView  listView;// 列表展示数据
 
    private T adapter;
    
    private OnItemClick_Callback onItemClick_callback;
	
	public SelectListViewFragment() {
		super();
	}

	/**
	 * Keeps the activity, adapter and callback until the view is built. onCreateView replaces the
	 * activity with getActivity(), so the value given here is used only before then.
	 */
	public SelectListViewFragment(BaseFinalActivity activity,  T adapter,OnItemClick_Callback onItemClick_callback) {
		super();
		this.activity = activity;
		this.adapter=adapter;
		this.onItemClick_callback=onItemClick_callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApplication = MainApplication.getInstance();
		mainApplication.logUtil.d("onCreate hashCode():" + hashCode());
		// 配置Handler
		if (handler == null) {
			handler = new SelectListViewFragmentHandler();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApplication.logUtil.d("onCreateView");
		 // The attached activity overwrites the one given to the constructor, and onClick uses it
		 // to launch screens.
		 activity=getActivity();

		// A recreated view returns the cached instance, so inflation and initUI run only once and
		// the tap listener is registered a single time.
		if (view_SelectListViewFragment == null) {// 解决重复加载问题
			view_SelectListViewFragment = inflater.inflate(R.layout.fragment_lisetview, container, false);

			initUI();
		}
		return view_SelectListViewFragment;
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		listView = (ListView) view_SelectListViewFragment.findViewById(R.id.listView);
		// When the adapter is null the ListView is left with no adapter.
		if(adapter!=null)
			listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(onItemClick_callback!=null){
					if(onItemClick_callback.onItemClick(parent, view, position, id)){
						
					}
					
				}
			}
			
		});
	}
 

	/**
	 * Receives the ListView's item taps with the same arguments as
	 * AdapterView.OnItemClickListener.
	 */
	public interface OnItemClick_Callback {
		public boolean onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbr_people:
			mainApplication.startActivity(activity, UsersFinalActivity.class, -1,false,null);
			break;
		case R.id.tbr_merchant:
			mainApplication.startActivity(activity, ShopsNearFinalActivity.class, -1,false,null);
			break;

		default:
			break;
		}
	}

	/**
	 * 自定义消息
	 */
	private class SelectListViewFragmentHandler extends Handler {
		public static final int AD_CURRENT_SUCCESS = 0x01;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 0x02;
		public static final int UPDATE_LISTVIEW = 0x03;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {

			default:
				break;
			}
		}

	}

	public T getAdapter() {
		return adapter;
	}

	/**
	 * This only replaces the field. Once initUI has run, the ListView keeps the adapter it was
	 * given then.
	 */
	public void setAdapter(T adapter) {
		this.adapter = adapter;
	}

}
