/*
 * Lets the user pick a payment method and, for the first checkbox, runs an Alipay payment end to
 * end. A button click posts the user's ucode and an optional month count to the server. The JSON
 * reply is parsed into Alipay_para_sort, turned into a quoted key=value order string with the
 * server's sign appended, and passed to AliPay.pay on a worker thread. The worker posts the raw
 * result back to the main-thread handler as a pay_alipay message, which shows a result dialog and,
 * on success, marks the user as VIP and opens the target screen. The confirm button gets its click
 * action only when a checkbox is tapped.
 */
package com.beltevan.qingyu.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MHandler;
import com.beltevan.qingyu.common.alipay.Result;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Alipay_para_sort;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

public class Activity_Pay extends BaseActivity implements OnClickListener {
	private TitelCustom titelCustom;
	private TextView textView_title;
	private CheckBox checkbox_treasure;
	private CheckBox checkbox_unionpay;
	private Button bt_confirm_payment;

	/**
	 * Destination from the "type" extra, opened after a successful Alipay payment instead of
	 * MainFinalActivity when present.
	 */
	private Intent toIntent;
	private Intent intent;
	/**
	 * Sent as the month parameter, but left out when null or 0; a missing extra makes
	 * Bundle.getInt return 0, which counts as no month.
	 */
	private Integer month = null;

	// 请求码
	public final static int requestCode = 10;
	// 支付宝服务器签名支付请求请求码
	public static final int pay_alipay = 5;

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread even though the result comes from the worker thread in pay_alipay; other what values
	 * are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 支付宝回调
			case pay_alipay: {
				Result result = new Result((String) msg.obj);
				Logger.d(getClass().getName(), " msg.what=pay_alipay");
				String resultStatus = result.getResultStatus();
				Logger.d(getClass().getName(), "resultStatus:" + resultStatus);
				// 9000为支付成功，其他请查询支付宝文档
				// 支付结束,显示提示框
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						Activity_Pay.this);
				alertDialog.setTitle("支付结果通知");

				// Success is a substring test, so any status containing 9000 counts; otherwise the
				// memo is shown if present, else a generic failure text.
				if (resultStatus.contains("9000")) {
					alertDialog.setMessage(getResources().getString(
							R.string.app_pay_success));
				} else {
					if (result.getMemo() != null) {
						alertDialog.setMessage(result.getMemo());
					} else {
						alertDialog.setMessage("支付失败");
					}
				}
				alertDialog.setInverseBackgroundForced(true);
				alertDialog.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the success path sets the VIP flag and navigates; on
								// failure the button just dismisses the dialog and the user stays
								// here to retry.
								if (resultStatus.contains("9000")) {
									// 支付成功
									// 支付成功后 修改用户保存的“是否支付vip”为 1
									mainApplication.getUserInfo().setIs_vip(
											(short) 1);

									// 跳转目标页面
									if (toIntent != null) {
										intent = toIntent;
									} else {
										intent = new Intent(Activity_Pay.this,
												MainFinalActivity.class);
									}
									startActivity(intent);
									// Finishing removes this screen, so Back from the target
									// screen does not return to the payment page.
									finish();
								}
								dialog.dismiss();
							}
						});
				alertDialog.create().show();
				break;
			}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				toIntent = (Intent) extras.getParcelable("type");
				month = extras.getInt(getString(R.string.payMonth));
			}
		}
		initWidget();
	}

	private void initWidget() {
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		if (getIntent() != null) {
			String titel = getIntent().getStringExtra("titel");
			if (titel != null) {
				titelCustom.tv_title_tv.setText(StringUtil
						.nullToEmpty(titel));
			}
		}

		bt_confirm_payment = (Button) findViewById(R.id.bt_confirm_payment);
		checkbox_treasure = (CheckBox) findViewById(R.id.checkbox_treasure);
		checkbox_unionpay = (CheckBox) findViewById(R.id.checkbox_unionpay);

		checkbox_treasure.setOnClickListener(this);
		checkbox_unionpay.setOnClickListener(this);

		// Only the transparency touch effect is attached here; the click action is installed later
		// by a checkbox tap.
		bt_confirm_payment
				.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			mainApplication.finishActivity(this, -1, RESULT_CANCELED, null);
			break;
		case R.id.checkbox_treasure:
			// Acts like a radio pair: tapping a box clears the other and forces itself checked, so
			// tapping an already checked box leaves it checked.
			if (checkbox_unionpay.isChecked()) {
				checkbox_unionpay.setChecked(false);
			}
			checkbox_treasure.setChecked(true);

			// Replaces any earlier listener, so the button always follows the most recently tapped
			// checkbox.
			bt_confirm_payment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 支付宝支付
					postData_API_GETURL_API_FILE_DOALIPAY();

				}
			});
			break;
		case R.id.checkbox_unionpay:
			if (checkbox_treasure.isChecked()) {
				checkbox_treasure.setChecked(false);
			}
			checkbox_unionpay.setChecked(true);

			// The second method is not implemented as a payment; the button only shows a centered
			// not-supported toast.
			bt_confirm_payment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast toast = Toast.makeText(Activity_Pay.this,
							getString(R.string.nonsupport), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
			break;
		}
	}

	// 回调函数，接收支付返回结果的回调函数
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No data means no dialog at all.
		if (null == data) {
			return;
		}
		String str = data.getExtras().getString("pay_result");
		String msg = "";
		// Matching is case-insensitive; any other value leaves msg empty, giving a dialog with no
		// message text.
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}

		// 支付结束,显示提示框
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("支付结果通知");
		alertDialog.setMessage(msg);
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the message choice above, this uses case-sensitive equals, so
						// only the exact lowercase "success" opens MainFinalActivity.
						if (str.equals("success")) {
							intent = new Intent(Activity_Pay.this,
									MainFinalActivity.class);
							startActivity(intent);
						}
						dialog.dismiss();
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 向服务器发送请求 支付宝支付
	 */
	private void postData_API_GETURL_API_FILE_DOALIPAY() {
		// Shown for the whole request and dismissed first in the callback, whatever the outcome.
		final Dialog dialog = DialogUtil.loadingDialog(Activity_Pay.this, null,
				true);

		RequestParams params = new RequestParams();
		params.add("ucode", mainApplication.getUserInfo().getUcode(
				Activity_Pay.this));
		// For example, month 3 adds month=3, while null or 0 sends only ucode.
		if (month != null && month != 0) {
			params.put("month", month);
		}
		Logger.i("params============================",
				"params--------------------------------" + params);
		// 请求服务器进行支付宝支付
		new MHandler(Activity_Pay.this, "api/pay/doalpiay",
				params, false, null, null, true, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message msg) {
						dialog.dismiss();
						// Only what == 0 is handled; any other code just closes the loading
						// dialog.
						switch (msg.what) {
						case 0:
							Bundle bundle = msg.getData();
							if (bundle != null) {
								String data = bundle.getString("data");
								Logger.e(Activity_Pay.class.getName(),
										"data:" + data);
								// Missing or empty data, or JSON that Gson maps to null, ends
								// silently without starting a payment.
								if (data != null && !data.equals("")) {
									/**
									 * 解析返回的json，组装待加密字符串
									 */
									Gson gson = new Gson();
									Alipay_para_sort _Alipay_para_sort = gson
											.fromJson(data,
													Alipay_para_sort.class);
									if (_Alipay_para_sort != null) {
										/**
										 * 完成支付
										 */
										String info = getInfo_Alipay(_Alipay_para_sort);
										pay_alipay(info,
												_Alipay_para_sort.getSign());
									}
								}
							}
							break;
						}
					}
				});
	}

	/**
	 * 支付宝支付
	 * 
	 * @param info
	 *            请求串
	 * @param sign
	 */
	private void pay_alipay(String info, String sign) {
		try {
			// The sign is URL-encoded before being quoted into the string, so characters such as +
			// and = are percent-escaped.
			String sign_server = URLEncoder.encode(sign);
			// For example, an info ending in it_b_pay="30m" with sign abc becomes
			// ...it_b_pay="30m"&sign="abc"&sign_type="RSA".
			info += "&sign=\"" + sign_server + "\"&sign_type=\"RSA\"";
			Logger.d(getClass().getName(), "info : " + info);
			final String orderInfo = info;
			// AliPay.pay returns its result directly, so it blocks and must run off the main
			// thread; the result travels back through handler.
			new Thread() {
				public void run() {
					AliPay alipay = new AliPay(Activity_Pay.this, handler);

					String result = alipay.pay(orderInfo);

					Logger.d(getClass().getName(), "alipay result : " + result);

					Message msg = new Message();
					msg.what = pay_alipay;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(Activity_Pay.this, R.string.remote_call_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 组装待加密字符串
	 * 
	 * @param al_pay
	 * @return
	 */
	private String getInfo_Alipay(Alipay_para_sort al_pay) {
		// Keys come in a fixed order with every value in double quotes; each append closes the
		// previous quote and opens the next, and the final append closes the last. For example,
		// partner P and seller S start as partner="P"&seller_id="S".
		StringBuilder sBuilder = new StringBuilder();
		// 组装支付宝要求字符串格式
		sBuilder.append("partner=\"" + al_pay.getPartner());
		sBuilder.append("\"&seller_id=\"" + al_pay.getSeller_id());
		sBuilder.append("\"&out_trade_no=\"" + al_pay.getOut_trade_no());
		sBuilder.append("\"&subject=\"" + al_pay.getSubject());
		sBuilder.append("\"&body=\"" + al_pay.getBody());
		sBuilder.append("\"&total_fee=\"" + al_pay.getTotal_fee());
		sBuilder.append("\"&notify_url=\"" + al_pay.getNotify_url());
		sBuilder.append("\"&service=\"" + al_pay.getService());
		sBuilder.append("\"&payment_type=\"" + al_pay.getPayment_type());
		sBuilder.append("\"&_input_charset=\"" + al_pay.get_input_charset());
		sBuilder.append("\"&it_b_pay=\"" + al_pay.getIt_b_pay());
		// show_url is omitted when null; the other fields are appended even when null, which
		// yields the text null.
		if (al_pay.getShow_url() != null) {
			sBuilder.append("\"&show_url=\"" + al_pay.getShow_url());
		}
		sBuilder.append("\"");
		return sBuilder.toString();
	}

}
