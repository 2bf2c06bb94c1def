/*
 * Same base setup as BaseActivity, built on the support library's FragmentActivity so subclasses
 * can host support fragments. It registers with ExitApp and sets mainApplication and
 * progressDialogFragment on create, and unregisters on destroy. dispatchTouchEvent only delegates
 * to the superclass.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;

/**
 * 文件名:BaseFinalFragmentActivity.java
 * 描述:BaseActivity
 */
public class BaseFinalFragmentActivity extends FragmentActivity {
	public MainApplication mainApplication;
	public ProgressDialogFragment progressDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		mainApplication = MainApplication.getInstance();
		if (progressDialogFragment == null) {
			progressDialogFragment = new ProgressDialogFragment(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returns the superclass result unchanged, so touch dispatch behaves exactly as in
		// FragmentActivity.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, which mirrors the registration done after
		// super.onCreate.
		ExitApp.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
