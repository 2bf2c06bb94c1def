/*
 * Binds an email address by requesting a verification code from the server for the typed address,
 * then checking the user's input against that code before returning the address to the caller.
 * Sending the code goes through getUser_user_resetpassCode, and the HTTP callback stores the
 * returned code and email. The callback then messages RootHandler, which disables the resend
 * button and starts a one-second countdown runnable. The confirm button in the title bar succeeds
 * only after a code has arrived and the typed code equals it exactly.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/** 邮箱绑定 */
public class EmailBindingActivity extends BaseFinalActivity implements
		View.OnClickListener {

	public static final int requestCode = 121;

	private TitelCustom titelCustom;
	@ViewInject(id = R.id.btn_getverifycode_repeat)
	TextView btn_getverifycode_repeat;
	@ViewInject(id = R.id.edit_email)
	EditText edit_email;
	@ViewInject(id = R.id.edit_verifycode)
	EditText edit_verifycode;

	/**
	 * Carries both the success message from the HTTP callback and the countdown ticks, so all
	 * button updates run on the thread this handler was created on in onCreate.
	 */
	private RootHandler handler;
	/**
	 * Null until a code request succeeds, so confirming before that always fails the equals check
	 * and shows the toast.
	 */
	private String code;
	/**
	 * Captured when the code arrives, not when confirming, so editing the email field afterwards
	 * does not change the address returned.
	 */
	private String email;
	/**
	 * Kept so a new success message can cancel a countdown that is still running before starting a
	 * fresh one.
	 */
	private btn_getverifycode_repeat_Runnable countdownRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_binding);

		if (null == handler) {
			handler = new RootHandler();
		}

		initUI();
		updateUI();
	}

	@Override
	protected void onDestroy() {
		// Clearing every pending message and runnable stops countdown ticks from touching the
		// button after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initUI() {

		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		btn_getverifycode_repeat
				.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		btn_getverifycode_repeat.setOnClickListener(this);
	}

	private void updateUI() {

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			finish();
			break;
		case R.id.img_title_right:
			// The empty check stops an empty input from matching an empty code, which nullToEmpty
			// can produce from the response.
			if (!TextUtils.isEmpty(edit_verifycode.getText().toString())
					&& edit_verifycode.getText().toString().equals(code)) {
				Intent intent = new Intent();
				intent.putExtra("email", email);
				mainApplication.finishActivity(this, -1, -1, intent);
			} else {
				new ToastView(this).initToast(
						getString(R.string.verifycode_input), 0);
			}
			break;
		case R.id.btn_getverifycode_repeat:
			getUser_user_resetpassCode();
			break;
		default:
			break;
		}
	}

	private class RootHandler extends Handler {
		public static final int USER_GETREGISTCODE_SUCCESS = 0x01;
		public static final int UPDATE_LISTVIEW = 0x02;

		public RootHandler() {
		}

		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case USER_GETREGISTCODE_SUCCESS:
				// Removing the listener blocks further code requests during the countdown; the
				// runnable puts it back when the count reaches zero.
				btn_getverifycode_repeat.setOnClickListener(null);
				handler.removeCallbacks(countdownRunnable);
				countdownRunnable = new btn_getverifycode_repeat_Runnable();
				handler.postDelayed(countdownRunnable, 1000);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 验证码重复发送
	 * 
	 */
	private class btn_getverifycode_repeat_Runnable implements Runnable {
		/**
		 * Decremented before display, so the first tick one second after success shows 59. The
		 * 60th tick reaches 0, restores the listener and label, and posts nothing more.
		 */
		private int showNum = 60;

		public void run() {
			showNum--;
			String countdownFormat = getResources().getString(
					R.string.repeat_getverifycode);
			String countdownText = String.format(countdownFormat, showNum);
			btn_getverifycode_repeat.setText(countdownText);

			if (showNum > 0) {
				handler.postDelayed(this, 1000);
			} else {
				btn_getverifycode_repeat.setOnClickListener(EmailBindingActivity.this);
				btn_getverifycode_repeat.setText(R.string.getVerifycode);
			}
		}
	}

	private void getUser_user_resetpassCode() {
		RequestParams params = new RequestParams();
		params.put("email", edit_email.getText().toString().trim());

		// The handler is passed as a class, so its Looper constructor must stay; it runs init() to
		// attach the callback.
		APIUtil.request(this, 2, "api/user/resetpassCode", params,
				User_resetpassCode_HttpResponseHandler.class);
	}

	public class User_resetpassCode_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public User_resetpassCode_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				public boolean onCallbackSuccess(String data) {
					// the response carries the verification code, so its content is not logged
					mainApplication.logUtil.d("data received");
					try {
						JSONObject jsonObject = new JSONObject(data);
						if (jsonObject.has("code")) {
							code = StringUtil.nullToEmpty(jsonObject
									.getString("code"));
							// Read from the field here so the stored email pairs with the code
							// just received.
							email = edit_email.getText().toString().trim();
							Message msg = new Message();
							msg.what = RootHandler.USER_GETREGISTCODE_SUCCESS;
							msg.obj = code;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}
}
