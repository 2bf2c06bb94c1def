/*
 * Lets the user pick a province, then a city, then a district from lists fetched from the server,
 * and returns the chosen names and ids to the caller. Every level is loaded from the same
 * "api/address/current" path. The province list is requested in onCreate, and the city or district
 * list is requested once the level above is confirmed, with provinceid or cityid as the parameter.
 * Each response callback parses the JSON into its list field and posts a message to the activity's
 * handler, which builds that level's wheel dialog from the list. A row opens its dialog only once
 * that dialog exists, and the title's right button assembles the result.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler1;
import com.beltevan.qingyu.definewidget.dialog.CustomProgressDialog;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.Dialog_Wheel_one;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.City;
import com.beltevan.qingyu.pojo.District;
import com.beltevan.qingyu.pojo.Province;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文件名:AddressActivity.java
 * 描述:地址控件
 */
public class AddressActivity extends Activity implements View.OnClickListener {
	public static final String LATITUDE = "latitude";// 纬度
	public static final String LONGITUDE = "longitude";// 经度
	public static final String PROVINCEID = "provinceId";
	public static final String CITYID = "cityId";
	public static final String DISTRICTID = "districtId";
	public static final String ADDRESS = "address";
	public static final int requestCode = 18;
	private MainApplication mainApplication;
	private TitelCustom titelCustom;
	private TableRow tbr_province, tbr_city, tbr_district;
	private TextView tv_province, tv_city, tv_district;
	private List<Province> provinceList;
	/**
	 * Null until the province list has loaded. While null, tapping the province row does nothing
	 * and no PROVINCEID is returned; the city and district dialogs follow the same rule.
	 */
	private Dialog_Wheel_one dialog_Wheel_one_province;
	private List<City> cityList;
	private Dialog_Wheel_one dialog_Wheel_one_city;
	private List<District> districtList;
	private Dialog_Wheel_one dialog_Wheel_one_district;
	private CustomProgressDialog customProgressDialog;
	/**
	 * Created in onCreate on the main thread, so messages posted from the HTTP callbacks are
	 * handled on that thread. Its messages are the only path that builds the wheel dialogs.
	 */
	private AddressActivityHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		mainApplication = MainApplication.getInstance();
		customProgressDialog = new CustomProgressDialog(AddressActivity.this);
		handler = new AddressActivityHandler();

		initUI();
		// No parameters are sent here, and the reply is parsed as a province list by the handler
		// class passed in.
		APIUtil.request(AddressActivity.this, 2, "api/address/current",
				Address_current_province_HttpResponseHandler1.class);
	}

	/**
	 * 初始化View
	 */
	private void initUI() {
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		tbr_province = (TableRow) findViewById(R.id.tbr_province);
		tbr_city = (TableRow) findViewById(R.id.tbr_city);
		tbr_district = (TableRow) findViewById(R.id.tbr_district);

		tv_province = (TextView) findViewById(R.id.tv_province);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_district = (TextView) findViewById(R.id.tv_district);

		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);
		tbr_province.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_province.setOnClickListener(this);
		tbr_city.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_city.setOnClickListener(this);
		tbr_district.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_district.setOnClickListener(this);
	}

	/**
	 * 初始化dialog_Wheel_one_province模态框
	 */
	private void initDialog_Wheel_one_province() {
		// If the province list was never set, no dialog is built and the province row stays inert.
		if (provinceList != null) {
			// Each entry is a map with "id" (the numeric id as text) and "title" (the display
			// name), which is the row data handed to Dialog_Wheel_one.
			ArrayList<HashMap<String, String>> lstData1 = new ArrayList<HashMap<String, String>>();// 模态的数据
			for (int i = 0; i < provinceList.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", provinceList.get(i).getProvinceid() + "");
				map.put("title", provinceList.get(i).getProvincename());
				lstData1.add(map);
			}

			dialog_Wheel_one_province = new Dialog_Wheel_one(AddressActivity.this, tv_province, lstData1);
			dialog_Wheel_one_province.setOnClick_Callback(new Dialog_Wheel_one.OnClick_Callback() {

				@Override
				public boolean onClick_sure() {
					RequestParams params = new RequestParams();
					// str_id holds the id of the province currently selected in the dialog. It is
					// sent as provinceid to fetch that province's cities.
					params.put("provinceid", dialog_Wheel_one_province.str_id);
					// A new province invalidates any earlier city and district. Their texts are
					// cleared and their dialogs dropped, so the old rows cannot be reopened and
					// setResultOK sends no stale CITYID or DISTRICTID.
					tv_city.setText("");
					tv_district.setText("");
					dialog_Wheel_one_city = null;
					dialog_Wheel_one_district = null;
					// The city handler parses the reply and, through INIT_CITY, replaces
					// dialog_Wheel_one_city.
					APIUtil.request(AddressActivity.this, 2, "api/address/current",
							params, Address_current_city_HttpResponseHandler1.class);
					return false;
				}

				@Override
				public boolean onClick_cancel() {
					return false;
				}
			});
		}
	}

	/**
	 * 初始化dialog_Wheel_one_city模态框
	 */
	private void initDialog_Wheel_one_city() {
		if (cityList != null) {
			ArrayList<HashMap<String, String>> lstData1 = new ArrayList<HashMap<String, String>>();// 模态的数据
			for (int i = 0; i < cityList.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cityList.get(i).getCityid() + "");
				map.put("title", cityList.get(i).getCityname());
				lstData1.add(map);
			}

			dialog_Wheel_one_city = new Dialog_Wheel_one(AddressActivity.this, tv_city, lstData1);
			dialog_Wheel_one_city.setOnClick_Callback(new Dialog_Wheel_one.OnClick_Callback() {

				@Override
				public boolean onClick_sure() {
					RequestParams params = new RequestParams();
					// Sends the selected city's id to fetch its districts. Only the district level
					// is reset, because the chosen province stays valid.
					params.put("cityid", dialog_Wheel_one_city.str_id);
					tv_district.setText("");
					dialog_Wheel_one_district = null;
					APIUtil.request(AddressActivity.this, 2, "api/address/current",
							params, Address_current_district_HttpResponseHandler1.class);
					return false;
				}

				@Override
				public boolean onClick_cancel() {
					return false;
				}
			});
		}
	}

	/**
	 * 初始化dialog_Wheel_one_district模态框
	 */
	private void initDialog_Wheel_one_district() {
		if (districtList != null) {
			ArrayList<HashMap<String, String>> lstData1 = new ArrayList<HashMap<String, String>>();// 模态的数据
			for (int i = 0; i < districtList.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", districtList.get(i).getDistrictid() + "");
				map.put("title", districtList.get(i).getDistrictname());
				lstData1.add(map);
			}

			// No callback is set, because no later level depends on the district choice.
			dialog_Wheel_one_district = new Dialog_Wheel_one(AddressActivity.this, tv_district, lstData1);
		}
	}

	/**
	 * 设置返回样式,为成功
	 */
	private void setResultOK() {
		String address = null;
		String str_province = tv_province.getText().toString().trim();
		String str_city = tv_city.getText().toString().trim();
		String str_district = tv_district.getText().toString().trim();

		// Levels are joined from the top down and stop at the first empty one. For example,
		// province "A", city "" and district "C" give "A", because the district is ignored once
		// the city is empty.
		if (!"".equals(str_province)) {
			if (!"".equals(str_city)) {
				if (!"".equals(str_district)) {
					address = str_province + "-" + str_city + "-" + str_district;
				} else {
					address = str_province + "-" + str_city;
				}
			} else {
				address = str_province;
			}
		}
		// The address can only be empty here when the province text is empty. In that case the
		// user gets a toast and the screen stays open.
		if (address == null || "".equals(address)) {
			Toast toast = Toast.makeText(MainApplication.getInstance().getApplicationContext(),
					MainApplication.getInstance().getString(R.string.app_selectAdress), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		// Reuses the launching intent, so any extras the caller put in come back with the result.
		Intent intent = getIntent();
		if (intent == null) {
			intent = new Intent();
		}
		int int_id = 0;
		// Each id is parsed from its dialog's str_id and added only when that dialog exists and
		// has a selection. For example, with a province chosen but the city list not yet loaded,
		// only PROVINCEID is sent.
		if (dialog_Wheel_one_province != null && dialog_Wheel_one_province.str_id != null) {
			int_id = Integer.valueOf(dialog_Wheel_one_province.str_id);
			intent.putExtra(PROVINCEID, int_id);
		}
		if (dialog_Wheel_one_city != null && dialog_Wheel_one_city.str_id != null) {
			int_id = Integer.valueOf(dialog_Wheel_one_city.str_id);
			intent.putExtra(CITYID, int_id);
		}
		if (dialog_Wheel_one_district != null && dialog_Wheel_one_district.str_id != null) {
			int_id = Integer.valueOf(dialog_Wheel_one_district.str_id);
			intent.putExtra(DISTRICTID, int_id);
		}
		intent.putExtra(ADDRESS, address);

		mainApplication.finishActivity(this, 3, RESULT_OK, intent);
	}

	@Override
	public void onBackPressed() {
		// Back cancels with no data, just like the left title icon.
		mainApplication.finishActivity(this, 3, RESULT_CANCELED, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbr_province:
			// The isShowing check keeps a tap on an already open dialog from showing it a second
			// time.
			if (dialog_Wheel_one_province != null && !dialog_Wheel_one_province.isShowing()) {
				dialog_Wheel_one_province.show();
			}
			break;
		case R.id.tbr_city:
			if (dialog_Wheel_one_city != null && !dialog_Wheel_one_city.isShowing()) {
				dialog_Wheel_one_city.show();
			}
			break;
		case R.id.tbr_district:
			if (dialog_Wheel_one_district != null && !dialog_Wheel_one_district.isShowing()) {
				dialog_Wheel_one_district.show();
			}
			break;
		case R.id.img_title_left:
			mainApplication.finishActivity(this, 3, RESULT_CANCELED, null);
			break;
		case R.id.tv_title_right:
			setResultOK();
			break;
		default:
			break;
		}
	}

	/**
	 * Each message code builds one level's dialog from the list field that the matching HTTP
	 * callback has just filled.
	 */
	private class AddressActivityHandler extends Handler {
		public static final int INIT_PROVINCE = 0x01;
		public static final int INIT_CITY = 0x02;
		public static final int INIT_DISTRICT = 0x03;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case INIT_PROVINCE:
				initDialog_Wheel_one_province();
				break;
			case INIT_CITY:
				initDialog_Wheel_one_city();
				break;
			case INIT_DISTRICT:
				initDialog_Wheel_one_district();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 当前省回调
	 */
	public class Address_current_province_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler1 {

		/**
		 * Registers the shared progress dialog and the success callback as soon as the handler is
		 * constructed.
		 */
		public Address_current_province_HttpResponseHandler1(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			this.setCustomProgressDialog(customProgressDialog);
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					// The TypeToken keeps the List<Province> element type, which a plain class
					// literal would lose to erasure, so Gson builds Province objects.
					Type type = new TypeToken<ArrayList<Province>>() {
					}.getType();
					provinceList = gson.fromJson(data, type);
					// The dialog is built in the handler's message instead of here; the handler
					// was created on the main thread in onCreate.
					handler.sendEmptyMessage(AddressActivityHandler.INIT_PROVINCE);
					return false;
				}
			});
		}
	}

	/**
	 * 当前城市回调
	 */
	public class Address_current_city_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler1 {

		public Address_current_city_HttpResponseHandler1(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			this.setCustomProgressDialog(customProgressDialog);
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<City>>() {
					}.getType();
					// Replaces any earlier city list; the next INIT_CITY message builds a fresh
					// dialog from it.
					cityList = gson.fromJson(data, type);
					handler.sendEmptyMessage(AddressActivityHandler.INIT_CITY);
					return false;
				}
			});
		}
	}

	/**
	 * 当前区回调
	 */
	public class Address_current_district_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler1 {

		public Address_current_district_HttpResponseHandler1(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			this.setCustomProgressDialog(customProgressDialog);
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<District>>() {
					}.getType();
					// Replaces any earlier district list; initDialog_Wheel_one_district rebuilds
					// the district dialog from it.
					districtList = gson.fromJson(data, type);
					handler.sendEmptyMessage(AddressActivityHandler.INIT_DISTRICT);
					return false;
				}
			});
		}
	}
}
