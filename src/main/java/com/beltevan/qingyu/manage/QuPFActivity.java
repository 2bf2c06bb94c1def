/*
 * Shows the app's average rating and number of raters and lets the user submit a star rating with
 * a comment. onCreate requests "api/software/score". Software_score_HttpResponseHandler parses the
 * reply into app_score and posts UPDATE_UI to RootHandler, which draws it through
 * updateUI_app_score. The title's right button checks the comment, converts stars to a score of
 * stars times 20 and posts it to "api/software/contents". Its handler toasts the server message
 * and posts SOFTWARE_CONTENTS_SUCCESS, which finishes the activity.
 */
package com.beltevan.qingyu.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.App_score;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import net.tsz.afinal.annotation.view.ViewInject;

public class QuPFActivity extends BaseFinalActivity implements
		android.view.View.OnClickListener {

	public final static String UID = "uid";
	private RootHandler handler;
	private TitelCustom titelCustom;

	@ViewInject(id = R.id.edt_content)
	private EditText edt_content;
	@ViewInject(id = R.id.ratingBar)
	private RatingBar ratingBar;
	@ViewInject(id = R.id.ratingBar_my)
	private RatingBar ratingBar_my;
	@ViewInject(id = R.id.tv_score_usersNum)
	private TextView tv_score_usersNum;

	/**
	 * Written by the score callback and read on the main thread when UPDATE_UI arrives.
	 */
	private App_score app_score;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qu_pf);

		// Created before getData_software_score so the response callbacks have a handler to post
		// to.
		if (handler == null) {
			handler = new RootHandler();
		}

		initUI();

		getData_software_score();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img_title_left:// 标题栏左侧按钮
			finish();
			break;

		case R.id.tv_title_right:

			// The request is sent only when checkIsNull returns false for the comment field.
			if (!Validator
					.checkIsNull(this, edt_content, getString(R.string.comment_info))) {
				// Stars are scaled by 20 and truncated to int, e.g. 4.5 stars gives 90.
				getData_software_contents((int) (ratingBar_my.getRating()*20), edt_content.getText().toString()
						.trim());
			}

			break;
		}

	}
	
	/**
	 * 提交评分和评论
	 * @param score
	 * @param contents
	 */
	private void getData_software_contents(int score, String contents) {

		RequestParams params = new RequestParams();
		// Both requests identify the user by ucode from the application's user info.
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("contents", contents);
		params.put("score", score);
		APIUtil.request(this, 2, "api/software/contents",
				params, Software_contents_HttpResponseHandler.class);
	}

	/**
	 * 获取软件评分
	 */
	private void getData_software_score() {

		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		APIUtil.request(this, 2, "api/software/score", params,
				Software_score_HttpResponseHandler.class);
	}

	private void initUI() {

		// 隐藏键盘
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);

		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);

	}

	/**
	 * 更新view
	 */
	private void updateUI_app_score() {

		if (app_score != null) {
			
			try {
				// Dividing by number times 20 maps the summed score back to stars; any exception
				// is printed and leaves the bar unchanged while the count below is still shown.
				ratingBar.setRating(app_score.getScore()/(app_score.getNumber()*20));
			} catch (Exception e) {
				e.printStackTrace();
			}

			ViewUtil.textview_showNum(tv_score_usersNum,
					app_score.getNumber(), false);
		}

	}

	private class RootHandler extends Handler {
		public static final int UPDATE_UI = 1;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int SOFTWARE_CONTENTS_SUCCESS = 4;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case SOFTWARE_CONTENTS_SUCCESS:
				finish();
				break;

			case UPDATE_UI:
				updateUI_app_score();
				break;

			default:
				break;
			}
		}
	}

	public class Software_contents_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Software_contents_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			// Uses the base activity's progress dialog; returning all data pairs with the
			// ResultInfo overload of onCallbackSuccess below.
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					// 提示信息
					try {
						// A missing status or message only skips the toast; the success message is
						// still posted so the screen closes.
						Toast toast = Toast.makeText(QuPFActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					Message msg = new Message();
					msg.what = RootHandler.SOFTWARE_CONTENTS_SUCCESS;
					handler.sendMessage(msg);
					return false;

				}

			});
		}

	}

	public class Software_score_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Software_score_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {

			// Does not request all data and overrides the String overload, receiving the payload
			// to parse.
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					try {
						app_score = (App_score) DataUtil.getInstance().getBean(data, App_score.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Only a parsed, non-null score triggers a redraw; a parse failure leaves
					// app_score as it was, so on first load nothing is drawn.
					if (app_score != null) {
						Message msg = new Message();
						msg.what = RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}

					return false;
				}
			});
		}

	}

}
