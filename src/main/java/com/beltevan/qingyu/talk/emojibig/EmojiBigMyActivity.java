/*
 * Shows the emoji packs stored through EmojiBigInStopDaoImpl as a single-choice list and lets the
 * user remove the checked one. onCreate loads every stored record into emojiBigInstopBeans. The
 * adapter renders that same ArrayList, so later edits to it show after notifyDataSetChanged. The
 * right title button deletes the checked pack from both the list and the DAO. It then returns
 * RESULT_OK with isEdit true so the launching screen knows to reload. RootHandler and the nested
 * HTTP handler form a second route that only redraws the list.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述： 表情商店我的商品列表界面
 */
public class EmojiBigMyActivity extends BaseFinalActivity implements View.OnClickListener {
	/** The code EmojiStopActivity passes when it launches this screen and checks in onActivityResult. */
	public static final int requestCode = 101;
	/**
	 * Created in onCreate on the main thread, so messages sent to it are handled on that thread.
	 */
	private RootHandler handler;
	private TitelCustom titelCustom;
	private ListView listViewEmojibig;
	private EmojiBigMyListViewAdapter emojiBigMyListViewAdapter;
	/**
	 * Backing list passed by reference to the adapter; it must exist before initUI builds the
	 * adapter, which is why it is created first.
	 */
	private ArrayList<EmojiBigInstopBean> emojiBigInstopBeans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emojibig_my);
		mainApplication=MainApplication.getInstance();
		handler=new RootHandler();
		emojiBigInstopBeans=new ArrayList<EmojiBigInstopBean>();
		if (getIntent() != null) {
		}
		initUI();
		// Must follow initUI, because the load ends by notifying the adapter that initUI creates.
		getData_EmojiBigInstopBeans(progressDialogFragment);
	}

	private void initUI() {
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		listViewEmojibig=(ListView)findViewById(R.id.listViewEmojibig);
		initUI_ListView_emojibig();
	}

	private void initUI_ListView_emojibig(){
		emojiBigMyListViewAdapter=new EmojiBigMyListViewAdapter(this,emojiBigInstopBeans);
		listViewEmojibig.setAdapter(emojiBigMyListViewAdapter);
		// Single-choice mode keeps at most one row checked, which lets the remove button read it
		// through getCheckedItemPosition.
		listViewEmojibig.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listViewEmojibig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mainApplication.logUtil.d("id:" + id);
				mainApplication.logUtil.d(" set begin listViewEmojibig.isItemChecked(position):" + listViewEmojibig.isItemChecked(position));
				// In single-choice mode the ListView has already updated this row's checked state
				// before the listener runs; this call writes that same value back, and getView
				// reads it to set each row's CheckBox.
				listViewEmojibig.setItemChecked(position, listViewEmojibig.isItemChecked(position));

				mainApplication.logUtil.d("end  listViewEmojibig.isItemChecked(position):" + listViewEmojibig.isItemChecked(position));
			}
		});
	}

	private void getData_EmojiBigInstopBeans(final ProgressDialogFragment progressDialogFragment) {
		EmojiBigInStopDaoImpl emojiBigInStopDao=new EmojiBigInStopDaoImpl(this);
		// Every stored record is appended; when none are stored the list stays empty and the
		// adapter shows no rows.
		List<EmojiBigInstopBean> emojiBigInStopDaoList=emojiBigInStopDao.find();
		if(emojiBigInStopDaoList.size()>0){
			emojiBigInstopBeans.addAll(emojiBigInStopDaoList);
		}
		emojiBigMyListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// A result set earlier by a removal in onClick stays in place and is delivered to the
		// caller when finish runs.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_title_left:
				finish();
				break;
			case R.id.img_title_right:
				Intent intent=getIntent();
				if(intent==null){
					intent=new Intent();
				}
				ArrayList<EmojiBigInstopBean> emojiBigInstopBeans_select=new ArrayList<EmojiBigInstopBean>();
				// Returns -1 when no row is checked, which skips the removal and leaves the result
				// unset.
				int checkedItemPosition=listViewEmojibig.getCheckedItemPosition();
				if(checkedItemPosition!=-1){
					emojiBigInstopBeans_select.add(emojiBigInstopBeans.get(checkedItemPosition));
					emojiBigInstopBeans.remove(checkedItemPosition);
					// Clears the choice because the rows after the removed one shift up: with
					// three rows and row 1 removed, the old row 2 becomes row 1 and would
					// otherwise show as checked.
					listViewEmojibig.clearChoices();
				}
				if(emojiBigInstopBeans_select.size()>0){
					EmojiBigInStopDaoImpl emojiBigInStopDao=new EmojiBigInStopDaoImpl(this);
					for(int i=0;i<emojiBigInstopBeans_select.size();i++){
						// Deletes by the bean's id, so the stored record goes away along with the
						// on-screen row.
						emojiBigInStopDao.delete(emojiBigInstopBeans_select.get(i).getId());
					}
					emojiBigMyListViewAdapter.notifyDataSetChanged();
					// EmojiStopActivity reads isEdit in onActivityResult and reloads its shop list
					// when it is true.
					intent.putExtra("isEdit",true);
					setResult(RESULT_OK,intent);
				}
				break;
		}
	}
	private class RootHandler extends Handler {
		public static final int AD_CURRENT_SUCCESS = 1;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
				case UPDATE_LISTVIEW:
					emojiBigMyListViewAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	}

	public class Near_crowd_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Near_crowd_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<UserInfo>>() {
					}.getType();

					ArrayList<UserInfo> parsed=null;
					try {
						// A parse failure is caught and leaves parsed null, which the next check
						// treats like an empty response.
						parsed = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(parsed==null || parsed.size()<=0){
						// arg1 of 1 marks an empty or unparseable response; the UPDATE_LISTVIEW
						// case in RootHandler redraws without reading it.
						msg.arg1=1;
					}
					msg.what=RootHandler.UPDATE_LISTVIEW;
					// Queued to RootHandler, which was created on the main thread, so the adapter
					// redraw happens there.
					handler.sendMessage(msg);

					return false;
				}
			});
		}
	}
}
