/*
 * Runs a three-page forgotten-password flow (phone number, verification code, new password) inside
 * a ViewPager that ignores user swipes. Each page's button validates its fields, hides the
 * keyboard and shows a loading dialog. updateFrame moves the pager to currentindex and sets the
 * title bar texts for that page. The activity registers itself with ExitApp on create and removes
 * itself on destroy. The left title text either opens login or simply closes, depending on the
 * page.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.AllViewPagerAdapter;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.Validator;

import java.util.ArrayList;
import java.util.List;

public class ForgetPwdActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ForgetPWDActivity";

	private TextView text_title;
	private TextView text_lefTextView;

	private ViewPager viewPager;
	/**
	 * Order matters: positions 0, 1 and 2 must match the currentindex cases handled in
	 * updateFrame.
	 */
	private List<View> views = new ArrayList<View>();

	private EditText edit_phonenum;
	private EditText edit_verifycode;
	private EditText edit_pwd;
	private EditText edit_pwd_repeat;
	/**
	 * Page index shown by the pager; the first page and the login label are used while it is 0.
	 */
	private int currentindex = 0;
	private String smsid;
	private String tel;
	/**
	 * Overwritten by each step method, so only the latest loading dialog is referenced.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "oncreate");
		// Reuses the registration layout; the title and left label are replaced in initHeaderBar.
		setContentView(R.layout.activity_register);
		ExitApp.getInstance().addActivity(this);
		initHeaderBar();
		initWidget();
	}

	private void initHeaderBar() {
		TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		text_title = titelCustom.tv_title_tv;
		text_title.setText(R.string.foget_pwd);
		text_lefTextView = titelCustom.tv_title_left;
		text_lefTextView.setText(R.string.login);
		text_lefTextView.setOnClickListener(this);
		text_lefTextView.setVisibility(View.VISIBLE);
		titelCustom.img_title_left.setVisibility(View.GONE);
	}

	private void initWidget() {
		viewPager = (ViewPager) findViewById(R.id.viewpager_register);
		LayoutInflater inflater = LayoutInflater.from(this);
		View step1_view = inflater.inflate(R.layout.activity_register_page1,
				null);
		View step2_view = inflater.inflate(R.layout.activity_register_page2,
				null);
		View step3_view = inflater.inflate(R.layout.activity_forgetpwd_page3,
				null);
		initpage1(step1_view);
		initpage2(step2_view);
		initpage3(step3_view);
		views.add(step1_view);
		views.add(step2_view);
		views.add(step3_view);
		AllViewPagerAdapter adapter = new AllViewPagerAdapter(this, views);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentindex);
		// Consuming every touch stops swiping, so pages change only through setCurrentItem calls
		// such as updateFrame.
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initpage1(View view) {
		edit_phonenum = (EditText) view.findViewById(R.id.edit_phoneNum);
		// Looked up on the activity rather than the page, so step one is started from the title
		// bar's right text.
		findViewById(R.id.tv_title_right).setOnClickListener(this);
	}

	private void initpage2(View view) {
		edit_verifycode = (EditText) view.findViewById(R.id.edit_verifycode);
		view.findViewById(R.id.btn_nextstep2).setOnClickListener(this);
	}

	private void initpage3(View view) {
		edit_pwd = (EditText) view.findViewById(R.id.edit_new_pwd);
		edit_pwd_repeat = (EditText) view.findViewById(R.id.edit_new_pwd_repeat);
		view.findViewById(R.id.btn_modifypwd_sure).setOnClickListener(this);
	}

	// 检查第一个界面中所有值是否合法
	private boolean checkALL_step1() {
		// Only non-emptiness is checked here; the number's format is not validated.
		return !Validator.checkIsNull(edit_phonenum);
	}

	// 检查第三个界面中所有值是否合法
	private boolean checkALL_step3() {
		// Because of short-circuiting, the repeat field is checked only when the new password
		// field reports empty, and the method bails out only if both report empty.
		if (Validator.checkIsNull(this, edit_pwd, getString(R.string.new_pwd))
				&& Validator.checkIsNull(this, edit_pwd_repeat,
						getString(R.string.sure_pwd))) {
			return false;
		}
		String new1 = edit_pwd.getText().toString().trim();
		// Only the lengths are logged, never the password text.
		Logger.i(TAG, ("new1 length:" + new1.length()));
		String new2 = edit_pwd_repeat.getText().toString().trim();
		Logger.i(TAG, ("new2 length:" + new2.length()));
		// Both values are trimmed first, so "abc123 " and "abc123" count as equal.
		if (!new1.equals(new2)) {
			new ToastView(ForgetPwdActivity.this).initToast(
					R.string.new_pwd_different, 0);
			return false;
		}
		boolean flag = false;
		// The pattern accepts 6 to 16 non-whitespace characters, so "abc12" fails at 5 and
		// "abcdef" passes.
		flag = Validator.checkIsCorrect(this, edit_pwd, "^[^\\s]{6,16}$",
				getString(R.string.new_pwd));
		return flag;
	}

	private void method_step1(boolean isrepeat) {
		SystemUtil.hiddenKeyBord(this);
		progressDialog = DialogUtil.loadingDialog(this, null, false);
	}

	private void method_step2() {
		SystemUtil.hiddenKeyBord(this);
		progressDialog = DialogUtil.loadingDialog(this, null, false);
	}

	private void method_step3() {
		SystemUtil.hiddenKeyBord(this);
		progressDialog = DialogUtil.loadingDialog(this, null, false);
	}

	/**
	 * Only cases 1 and 2 clear the left label's compound drawables; case 0 resets the texts alone.
	 */
	private void updateFrame() {
		viewPager.setCurrentItem(currentindex);
		switch (currentindex) {
		case 0:
			text_title.setText(R.string.foget_pwd);
			text_lefTextView.setText(R.string.login);
			break;
		case 1:
			text_title.setText(R.string.verifycode);
			text_lefTextView.setText(R.string.cancel);
			text_lefTextView.setCompoundDrawables(null, null, null, null);
			break;
		case 2:
			text_title.setText(R.string.modify_pwd);
			text_lefTextView.setText(R.string.cancel);
			text_lefTextView.setCompoundDrawables(null, null, null, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_right:
			if (checkALL_step1()) {
				method_step1(false);
			}
			break;
		case R.id.btn_nextstep2:
			if (!Validator.checkIsNull(edit_verifycode)) {
				method_step2();
			}
			break;
		case R.id.btn_modifypwd_sure:
			if (checkALL_step3()) {
				method_step3();
			}
			break;
		case R.id.tv_title_left:
			// From the first page, leaving opens the login screen as well; from later pages it
			// only closes.
			if (currentindex == 0) {
				HelperUtil.startLoginActivity(this);
			}
			// 0 is Activity.RESULT_CANCELED, reported for every exit through this label.
			this.setResult(0);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, ("onDestory"));
		// Pairs with addActivity in onCreate so ExitApp does not keep a destroyed activity.
		ExitApp.getInstance().removeActivity(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}
