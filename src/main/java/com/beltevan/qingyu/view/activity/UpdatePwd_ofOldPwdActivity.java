/*
 * Lets the user change a password by entering the old one and the new one twice, with the input
 * checked before anything is sent. onCreate registers the activity with ExitApp, sets up the
 * header's left and right buttons, and looks up the three fields; onDestroy removes the
 * registration. Tapping the right button runs CheckALL, and only on success calls
 * method_modifyPWD, which shows a loading dialog.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.tools.AnimationUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.Validator;

public class UpdatePwd_ofOldPwdActivity extends Activity implements
		View.OnClickListener {
	private final static String TAG = "ForgetPWDActivity";
	private EditText edit_oldpwd, edit_newpwd, edit_newpwd_repeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "oncreate");
		setContentView(R.layout.activity_modifypwd_ofoldpsw);
		// Registered here and removed in onDestroy, so ExitApp holds this activity only for its
		// lifetime.
		ExitApp.getInstance().addActivity(this);
		initHeaderBar();
		initWidget();
	}

	private void initHeaderBar() {
		((TextView) findViewById(R.id.bar_title)).setText(R.string.modify_pwd);
		TextView text_lefTextView = (TextView) findViewById(R.id.bar_left_textbutton);
		text_lefTextView.setText(R.string.systemSet);
		text_lefTextView.setOnClickListener(this);
		Button button_rightButton = (Button) findViewById(R.id.bar_right_textbutton);
		button_rightButton.setText(R.string.sure);
		button_rightButton.setBackgroundResource(android.R.color.transparent);
		button_rightButton.setOnClickListener(this);
	}

	private void initWidget() {
		edit_oldpwd = (EditText) findViewById(R.id.edit_old_pwd);
		edit_newpwd = (EditText) findViewById(R.id.edit_new_pwd);
		edit_newpwd_repeat = (EditText) findViewById(R.id.edit_new_pwd_repeat);

	}

	/**
	 * Returns true only when all three fields are filled, the two new entries match after
	 * trimming, and the new password passes the pattern check. Example: new and repeat both abc12
	 * gives false at the pattern, since five characters is below six; abc 123 also fails because
	 * of the space. A mismatch shows the new_pwd_different toast and returns false.
	 */
	private boolean CheckALL() {
		boolean result = false;
		// The || chain stops at the first empty field, so later fields are not checked once one is
		// empty; the old password gets only this emptiness check.
		if (Validator.checkIsNull(this, edit_oldpwd, getString(R.string.old_pwd))
				|| Validator.checkIsNull(this, edit_newpwd,
						getString(R.string.new_pwd))
				|| Validator.checkIsNull(this, edit_newpwd_repeat,
						getString(R.string.sure_pwd)))
			return false;

		String new1 = edit_newpwd.getText().toString().trim();
		String new2 = edit_newpwd_repeat.getText().toString().trim();
		if (new1.equals(new2)) {
			// 6 到 16 位非空白字符
			if (Validator.checkIsCorrect(this, edit_newpwd,
					"^[^\\s]{6,16}$",
					getString(R.string.new_pwd))) {
				result = true;
			}
		} else {
			new ToastView(this).initToast(R.string.new_pwd_different,
					0);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_textbutton:
			finish();
			break;

		case R.id.bar_right_textbutton:
			if (CheckALL()) {
				method_modifyPWD();
			}

			break;

		default:
			break;
		}
	}

	private void method_modifyPWD() {
		DialogUtil.loadingDialog(this, null, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestory");
		ExitApp.getInstance().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * The left header button and back both end here, so the slide-out animation is applied after
	 * super.finish() on either exit.
	 */
	@Override
	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.transalte_left_in,
				R.anim.transalte_out_right);
	}

}
