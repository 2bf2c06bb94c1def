/*
 * Shows the user's message and privacy settings and keeps each one stored either on the device or
 * on the server. The voice, shake and do-not-disturb switches and the quiet-hours range are
 * written to the "user_share" preferences and copied into mainApplication.setings. The
 * album-visibility switch and the hide-mode choice are sent with APIUtil.request instead. On a
 * success code, the inner response handlers update the in-memory user info and save it again as
 * JSON. The hide handler then posts UPDATE_UI_HIDE to RootHandler, which refreshes the hide label
 * from the new value.
 */
package com.beltevan.qingyu.seting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.TimePicker2TimePickerDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.ClickTool;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UpdatePwd_ofPhoneActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * Only the password, quiet-hours, hide rows and the title's left image get real work in onClick;
 * the right title image is registered but has no case, so taps on it do nothing.
 */
public class MsgSetingActivity extends BaseFinalActivity implements View.OnClickListener{

	public static final String UID="uid";



	private TitelCustom titelCustom;

	private SwitchButton sb_voice;

	private SwitchButton sb_shake;

	private SwitchButton sb_notDisturbance;

	private SwitchButton sb_showAlbum_toStranger;

	private ViewGroup tbr_updatePwd;

	private ViewGroup tbr_notDisturbance_time;

	private ViewGroup tbr_hiding;

	private ViewGroup tbr_voice;

	private ViewGroup tbr_shake;

	private ViewGroup tbr_showAlbum_toStranger;

	private TextView tv_notDisturbance_time;

	private TextView tv_hiding;


	/**
	 * Created in onCreate on the UI thread, so its messages are handled on the main looper, where
	 * views may be touched.
	 */
	private RootHandler handler;
	/**
	 * The "user_share" preferences file; it must be set before initUI, because the stored switch
	 * states are read from it there.
	 */
	private SharedPreferences user_share;
	/**
	 * Built once in initUI_timePicker2TimePickerDialogFragment and reused on every click of the
	 * quiet-hours row.
	 */
	private TimePicker2TimePickerDialogFragment timePicker2TimePickerDialogFragment;
	private FiltrationDialogFragment filtrationDialogFragment_userhide_hide;
	/**
	 * Holds the hide-mode items; the click callback reads lstData from it to turn the clicked id
	 * back into a hide_type.
	 */
	private FiltrationListViewAdapter filtrationListViewAdapter_userhide_hide;
	private ToastView toastView;
	/**
	 * Response handler for the album-visibility request; APIUtil.request gets this class, not an
	 * instance.
	 */
	public class Useredit_photo_prive_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		/**
		 * The value that was submitted; the success callback writes it into the user info, so it
		 * must match the request being answered.
		 */
		short photo_prive;

		public Useredit_photo_prive_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		public short getPhoto_prive() {
			return photo_prive;
		}
		public void setPhoto_prive(short photo_prive) {
			this.photo_prive = photo_prive;
		}

		private void init(){
			setIfReturnAllData(true);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {

					Message message2=new Message();
					// Nothing changes unless a status is present and its code is 0; any other
					// result leaves the switch and the stored user info as they were.
					if (resultInfo != null &&  	resultInfo.getStatus() != null
							&& resultInfo.getStatus().getCode() == 0) {
						// Uses the server's message if there is one, otherwise the "Seting" and
						// "app_succeed" strings joined.
						String msg=resultInfo.getStatus().getMsg() != null?resultInfo.getStatus().getMsg():getString(R.string.Seting)+getString(R.string.app_succeed);
						Toast toast = Toast.makeText(MsgSetingActivity.this, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						mainApplication.getUserInfo().setPhoto_prive(photo_prive);
						// Saved as the login saves it, so that the next start shows it.
						SharedUtil.commitInfo(user_share, "user_info", new Gson().toJson(mainApplication.getUserInfo()));
					}

					return false;
				}
			});
		}
	}
	/**
	 * Response handler for the hide-mode request; like the album handler it is passed by class to
	 * APIUtil.request.
	 */
	public class Userhide_hide_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		short hide_type;

		public Userhide_hide_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		public short getHide_type() {
			return hide_type;
		}
		public void setHide_type(short hide_type) {
			this.hide_type = hide_type;
		}

		private void init(){
			setIfReturnAllData(true);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {

					// Same success test as the album handler: a non-null status with code 0.
					if (resultInfo != null &&  	resultInfo.getStatus() != null
							&& resultInfo.getStatus().getCode() == 0) {
						String msg=resultInfo.getStatus().getMsg() != null?resultInfo.getStatus().getMsg():getString(R.string.Seting)+getString(R.string.app_succeed);
						Toast toast = Toast.makeText(MsgSetingActivity.this, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						// Both is_show, as the decimal text of hide_type, and hide_type itself are
						// updated, so code reading either field sees the new mode.
						mainApplication.getUserInfo().setIs_show(""+hide_type);
						mainApplication.getUserInfo().setHide_type(hide_type);
						// Saved as the login saves it, so that the next start shows it.
						SharedUtil.commitInfo(user_share, "user_info", new Gson().toJson(mainApplication.getUserInfo()));
						// The label is refreshed through RootHandler rather than directly, so
						// initUI_tv_hiding runs on the main looper.
						Message message=new Message();
						message.what=RootHandler.UPDATE_UI_HIDE;
						handler.sendMessage(message);
					}

					return false;
				}
			});
		}
	}

	@SuppressLint("HandlerLeak")
	private class RootHandler extends Handler{
		public static final int UPDATE_UI=1;
		public static final int UPDATE_UI_IMG_PHOTO=2;
		public static final int UPDATE_LISTVIEW=3;
		public static final int UPDATE_UI_HIDE=4;
		public static final int FILE_UPLOADIMAG_SUCCESS=6;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			// Of the declared codes, only UPDATE_UI_HIDE has an effect; every other code is
			// accepted and ignored.
			switch (msg.what) {
			case UPDATE_UI:
				break;
			case UPDATE_LISTVIEW:
				break;
			case FILE_UPLOADIMAG_SUCCESS:
				break;

			case UPDATE_UI_HIDE:
				initUI_tv_hiding();
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seting_msg);
		// Keeps an existing handler if onCreate runs again on the same instance.
		if (handler==null) {
			handler = new RootHandler();
		}
		toastView = new ToastView(this);
		user_share = this.getSharedPreferences("user_share", Context.MODE_PRIVATE);
		// initUI comes last because its listeners and start-up reads need handler and user_share
		// to be set already.
		initUI();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		// Each row also has a transparency touch listener from initUI; only the click decides the
		// action.
		switch (v.getId()) {
		// 修改密码
		case R.id.tbr_updatePwd:
			Bundle bundleUpdatePwd=new Bundle();
			bundleUpdatePwd.putString("titel", getString(R.string.set_pwd));
			mainApplication.startActivity(this, UpdatePwd_ofPhoneActivity.class, -1, false, bundleUpdatePwd);
			break;
		// 免打扰时间
		case R.id.tbr_notDisturbance_time:
				if (!ClickTool.isDoubleClick()) {
					// The dialog is built once in initUI. The double-click guard and the
					// isAdded check keep a second show call from adding it twice.
					if (timePicker2TimePickerDialogFragment!=null && !timePicker2TimePickerDialogFragment.isAdded()) {
						timePicker2TimePickerDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						// Runs the show transaction at once, so isAdded is already true if the row
						// is tapped again.
						getFragmentManager().executePendingTransactions();
					}
				}
			break;
		// 隐身
		case R.id.tbr_hiding:
			if (!ClickTool.isDoubleClick()) {
				// isVisible guards against showing the hide-mode dialog again while it is on
				// screen.
				if (filtrationDialogFragment_userhide_hide!=null && !filtrationDialogFragment_userhide_hide.isVisible()) {
					filtrationDialogFragment_userhide_hide.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
				}
			}
			break;

		case R.id.img_title_left:
			finish();
			break;
		}
	}

	/**
	 * 提交相册对陌生人是否可见的设置
	 */
	private void getData_useredit_photo_prive(short hide_type) {
		// The request sends ucode plus the value under the key "hide_type", although this endpoint
		// is photo_prive; the switch sends 1 for on and 0 for off.
		RequestParams params=new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("hide_type", hide_type);
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		// The ParamInfo is named "photo_prive", like the field and setter of
		// Useredit_photo_prive_HttpResponseHandler, whose success callback reads that field.
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("photo_prive", hide_type);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2, "api/useredit/photo_prive", params, Useredit_photo_prive_HttpResponseHandler.class, lstParamInfo);
	}

	/**
	 * 提交隐身设置
	 */
	private void getData_userhide_hide(short hide_type) {
		// Sends ucode and the chosen hide_type; for a non-VIP any choice but the first is already
		// mapped to 3 by the dialog callback.
		RequestParams params=new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("hide_type", hide_type);
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		// The ParamInfo is named "hide_type", like the field and setter of
		// Userhide_hide_HttpResponseHandler, which writes that field into the user info on
		// success.
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("hide_type", hide_type);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2, "api/userhide/hide", params, Userhide_hide_HttpResponseHandler.class, lstParamInfo);
	}

	private void initUI() {
		// A touch on the window background goes to the soft-input helper from ViewUtil.
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom= (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		sb_voice = (SwitchButton) findViewById(R.id.sb_voice);
		sb_shake = (SwitchButton) findViewById(R.id.sb_shake);
		sb_notDisturbance = (SwitchButton) findViewById(R.id.sb_notDisturbance);
		sb_showAlbum_toStranger = (SwitchButton) findViewById(R.id.sb_showAlbum_toStranger);
		tbr_updatePwd = (ViewGroup) findViewById(R.id.tbr_updatePwd);
		tbr_updatePwd.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_updatePwd.setOnClickListener(this);
		tbr_notDisturbance_time = (ViewGroup) findViewById(R.id.tbr_notDisturbance_time);
		tbr_notDisturbance_time.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_notDisturbance_time.setOnClickListener(this);
		tbr_hiding = (ViewGroup) findViewById(R.id.tbr_hiding);
		tbr_hiding.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hiding.setOnClickListener(this);
		tv_notDisturbance_time = (TextView) findViewById(R.id.tv_notDisturbance_time);
		tv_hiding = (TextView) findViewById(R.id.tv_hiding);

		// Voice and shake default to on and do-not-disturb to off when nothing is stored. Each
		// switch is set before its listener is attached, so loading the stored state writes
		// nothing back.
		boolean msg_seting_voice=user_share.getBoolean("msg_seting_voice", true);
		if (msg_seting_voice) {
			sb_voice.setChecked(true);
		}else {
			sb_voice.setChecked(false);
		}
		// Both branches do the same thing: the new state goes to the preferences and to
		// mainApplication.setings, so the two stay equal.
		sb_voice.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mainApplication.logUtil.d("isChecked:"+isChecked);
				if (isChecked) {
					SharedUtil.commitInfo(user_share, "msg_seting_voice", isChecked);
					mainApplication.setings.setMsg_seting_voice(isChecked);
				}else {
					SharedUtil.commitInfo(user_share, "msg_seting_voice", isChecked);
					mainApplication.setings.setMsg_seting_voice(isChecked);
				}
			}
		});
		boolean msg_seting_shake=user_share.getBoolean("msg_seting_shake", true);
		if (msg_seting_shake) {
			sb_shake.setChecked(true);
		}else {
			sb_shake.setChecked(false);
		}
		sb_shake.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mainApplication.logUtil.d("isChecked:"+isChecked);
				if (isChecked) {
					SharedUtil.commitInfo(user_share, "msg_seting_shake", isChecked);
					mainApplication.setings.setMsg_seting_shake(isChecked);
				}else {
					SharedUtil.commitInfo(user_share, "msg_seting_shake", isChecked);
					mainApplication.setings.setMsg_seting_shake(isChecked);
				}
			}
		});
		boolean msg_seting_notdisturbance=user_share.getBoolean("msg_seting_notDisturbance", false);
		if (msg_seting_notdisturbance) {
			sb_notDisturbance.setChecked(true);
		}else {
			sb_notDisturbance.setChecked(false);
		}
		sb_notDisturbance.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mainApplication.logUtil.d("isChecked:"+isChecked);
				if (isChecked) {
					SharedUtil.commitInfo(user_share, "msg_seting_notDisturbance", isChecked);
					mainApplication.setings.setMsg_seting_notdisturbance(isChecked);
				}else {
					SharedUtil.commitInfo(user_share, "msg_seting_notDisturbance", isChecked);
					mainApplication.setings.setMsg_seting_notdisturbance(isChecked);
				}
			}
		});

		// The album switch is on only when photo_prive is exactly 1; any other value shows it off.
		if (mainApplication.getUserInfo().getPhoto_prive()==1) {
			sb_showAlbum_toStranger.setChecked(true);
		}else {
			sb_showAlbum_toStranger.setChecked(false);
		}
		// Attached after the initial setChecked, so opening the screen does not send a request;
		// each later toggle sends one, and the stored value changes only on a success reply.
		sb_showAlbum_toStranger.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mainApplication.logUtil.d("isChecked:"+isChecked);
				if (isChecked) {
					getData_useredit_photo_prive((short)1);
				}else {
					getData_useredit_photo_prive((short)0);
				}
			}
		});

		// Both ends must be stored and non-empty for the range to be shown; if either is missing,
		// the text view keeps its layout text.
		String time_start=user_share.getString("msg_seting_time_start", "");
		String time_end=user_share.getString("msg_seting_time_end", "");
		// Example: a stored start "A" and end "B" are shown as "A-B".
		if ("".equals(time_start) || "".equals(time_end)) {

		}else {
			tv_notDisturbance_time.setText(time_start+"-"+time_end);
		}

		initUI_tv_hiding();
		initUI_timePicker2TimePickerDialogFragment();
		initUI_FiltrationDialogFragment();

	}

	private void initUI_tv_hiding(){
		// Uses the same photo_prive string array as the hide-mode dialog, indexed by hide_type.
		String[] hiding_state_hidingarray = getResources().getStringArray(R.array.photo_prive);
		// Only hide_type 0 to 3 change the label; any other value leaves the previous text, and
		// case 3 needs at least four array entries.
		switch (mainApplication.getUserInfo().getHide_type()) {
		case 0:
			tv_hiding.setText(hiding_state_hidingarray[0]);
			break;
		case 1:
			tv_hiding.setText(hiding_state_hidingarray[1]);
			break;
		case 2:
			tv_hiding.setText(hiding_state_hidingarray[2]);
			break;
		case 3:
			tv_hiding.setText(hiding_state_hidingarray[3]);
			break;
		}
	}

	/**
	 * 初始化 FiltrationDialogFragment
	 */
	private void initUI_FiltrationDialogFragment(){
		// Each item's id is its index in the photo_prive array, so the id is the hide_type to
		// send.
		ArrayList<Item_data_info> itemDataInfos=new ArrayList<Item_data_info>();
		String[] photo_prive = getResources().getStringArray(R.array.photo_prive);
		for (int i = 0; i < photo_prive.length; i++) {
			Item_data_info itemDataInfo=new Item_data_info();
			itemDataInfo.setId(i);
			itemDataInfo.setTitel(photo_prive[i]);
			itemDataInfos.add(itemDataInfo);
		}
		// 非会员只保留第一项和最后一项
		if (mainApplication.getUserInfo().getIs_vip()!=1) {
			// remove(1) twice drops the original items 1 and 2: with four entries, ids [0,1,2,3]
			// become [0,2,3], then [0,3]. The array needs at least three entries or the second
			// call throws.
			itemDataInfos.remove(1);
			itemDataInfos.remove(1);
		}
		filtrationListViewAdapter_userhide_hide=new FiltrationListViewAdapter(this, itemDataInfos);
		// The callback uses the clicked row's id as an index into lstData, so the adapter's ids
		// must match list positions.
		filtrationDialogFragment_userhide_hide=new FiltrationDialogFragment(filtrationListViewAdapter_userhide_hide,new FiltrationDialogFragment.OnItemClick_Callback() {
			@Override
			public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mainApplication.logUtil.d("id:"+id);
				short hide_type;
				// The non-VIP branch maps any nonzero id to 3. With the trimmed list [0,3] the row
				// at index 1 already has id 3, so the result is the same.
				if (mainApplication.getUserInfo().getIs_vip()==1) {
					hide_type = (short)filtrationListViewAdapter_userhide_hide.lstData.get((int)id).getId();
				}else {
					hide_type = (short)filtrationListViewAdapter_userhide_hide.lstData.get((int)id).getId();
					if (hide_type!=0) {
						hide_type=3;
					}
				}
				getData_userhide_hide(hide_type);
				return false;
			}
		});
	}

	/**
	 * The fragment is given tv_notDisturbance_time and the start and end titles; it is shown from
	 * onClick on the quiet-hours row.
	 */
	private void initUI_timePicker2TimePickerDialogFragment(){
		timePicker2TimePickerDialogFragment=new TimePicker2TimePickerDialogFragment(getString(R.string.app_time_start),getString(R.string.app_time_end),tv_notDisturbance_time,
				new TimePicker2TimePickerDialogFragment.OnCallback() {
			@Override
			public boolean onOK(View v,TimePicker timePicker1,TimePicker timePicker2) {
				mainApplication.logUtil.d("timePicker1.getCurrentHour():"+timePicker1.getCurrentHour());
				mainApplication.logUtil.d("timePicker1.getCurrentMinute():"+timePicker1.getCurrentMinute());
				mainApplication.logUtil.d("timePicker2.getCurrentHour():"+timePicker2.getCurrentHour());
				mainApplication.logUtil.d("timePicker2.getCurrentMinute():"+timePicker2.getCurrentMinute());
				// The picked times are read from the fragment's time1 and time2 rather than from
				// the pickers, which are only logged; each time goes both to the preferences and
				// to mainApplication.setings.
				SharedUtil.commitInfo(user_share, "msg_seting_time_start", timePicker2TimePickerDialogFragment.time1);
				SharedUtil.commitInfo(user_share, "msg_seting_time_end", timePicker2TimePickerDialogFragment.time2);

				mainApplication.setings.setMsg_seting_time_start(timePicker2TimePickerDialogFragment.time1);
				mainApplication.setings.setMsg_seting_time_end(timePicker2TimePickerDialogFragment.time2);
				return false;
			}

			@Override
			public boolean onCancel(View v) {
				return false;
			}
		}
				);
	}

}
