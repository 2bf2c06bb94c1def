/*
 * Same base setup as BaseActivity, built on afinal's FinalActivity. On create it registers with
 * ExitApp and sets mainApplication and progressDialogFragment, and on destroy it unregisters.
 * dispatchTouchEvent only delegates to the superclass.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;

import net.tsz.afinal.FinalActivity;

/**
 * 文件名:BaseFinalActivity.java
 * 描述:BaseActivity
 */
public class BaseFinalActivity extends FinalActivity {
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
		// FinalActivity.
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
