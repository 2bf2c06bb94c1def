/*
 * Shake-to-match screen. While resumed it listens to the accelerometer, and a strong enough shake
 * vibrates the phone, animates two images, clears the result list and requests matching users from
 * the server. The response is parsed into UserInfo records and appended to the list the adapter
 * already holds. A message to YYYActivityHandler then shows the list or a no-users toast. isCanYYY
 * is cleared when the request starts and set again when it finishes, so further shakes are ignored
 * while a request is running; tapping a result opens that user's detail screen.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.Header;

public class YYYFinalActivity extends BaseFinalActivity implements
		View.OnClickListener {
	/**
	 * Bound to its view by id through the ViewInject annotation, while titelCustom and
	 * listView_users are looked up by hand in initUI.
	 */
	@ViewInject(id = R.id.tv_yyying)
	TextView tv_yyying;
	private TitelCustom titelCustom;
	@ViewInject(id = R.id.img_left)
	ImageView img_left;
	@ViewInject(id = R.id.img_right)
	ImageView img_right;

	private ArrayList<UserInfo> userInfos;
	private UsersListViewAdapter usersListViewAdapter;
	private ListView listView_users;

	private YYYActivityHandler handler;

	/**
	 * Created in onCreate on the main thread, so it uses the main looper and both message kinds
	 * may touch views.
	 */
	private class YYYActivityHandler extends Handler {
		public static final int SENSOR_SHAKE = 0x1;
		public static final int UPDATE_LISTVIEW = 0x2;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// SENSOR_SHAKE resets the screen for a new search: the animation runs, the data is
				// emptied, and the list and status text are hidden until the response arrives.
				startAnim();

				userInfos.clear();

				if (listView_users.getVisibility() != View.GONE) {
					listView_users.setVisibility(View.GONE);
				}
				if (tv_yyying.getVisibility() != View.GONE) {
					tv_yyying.setVisibility(View.GONE);
				}
				break;
			case UPDATE_LISTVIEW:
				if (tv_yyying.getVisibility() != View.VISIBLE) {
					tv_yyying.setVisibility(View.VISIBLE);
				}
				// arg1 picks the outcome. 1 means the request succeeded with no users, and 2 does
				// nothing extra. Anything else, including the default 0 from a failed request or a
				// non-empty result, shows the list and refreshes the adapter.
				switch (msg.arg1) {
				case 1:
					Toast toast = Toast.makeText(mainApplication,
							getString(R.string.yyy_not_users), Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 2:

					break;
				default:
					if (listView_users.getVisibility() != View.VISIBLE) {
						listView_users.setVisibility(View.VISIBLE);
					}
					usersListViewAdapter.notifyDataSetChanged();
					break;
				}

				// Stops the shake vibration once a result is in, even if its pattern has not
				// finished.
				if (vibrator != null) {
					vibrator.cancel();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yyy);

		if (handler == null) {
			handler = new YYYActivityHandler();
		}

		// Created before initUI because the adapter is built on this same list; later shakes clear
		// and refill it in place rather than replacing it.
		if (userInfos == null) {
			userInfos = new ArrayList<>();
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mainApplication.logUtil.d("vibrator:" + vibrator);

		initUI();
		updateUI();

	}

	/**
	 * Gate for shake handling: true while no shake request is running.
	 */
	private boolean isCanYYY = true;

	private SensorManager sensorManager;
	private Vibrator vibrator; // 震动
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (isCanYYY) {
				float[] values = event.values;
				float x = values[0];
				float y = values[1];
				float z = values[2];
				// Threshold in m/s² on any axis. The accelerometer includes gravity, so a phone at
				// rest reads about 9.8 on one axis and does not trigger, while a jolt past 17
				// does.
				int medumValue = 17;
				if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
						|| Math.abs(z) > medumValue) {
					// Pattern: 1000 ms off, 200 on, 1000 off, 200 on; index -1 plays it once
					// without repeating.
					vibrator.vibrate(new long[] { 1000, 200, 1000, 200 }, -1);
					Message msg = new Message();
					msg.what = YYYActivityHandler.SENSOR_SHAKE;
					// The SENSOR_SHAKE branch does not read arg1.
					msg.arg1 = 2;
					handler.sendMessage(msg);
					getData_action_yaoyiyao();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause means shakes do nothing while the screen is
		// in the background, and the sensor is released there.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	@Override
	protected void onStop() {
		// Cancels any running vibration when the screen leaves view.
		if (vibrator != null) {
			vibrator.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent arg2) {
		super.onActivityResult(requestcode, resultcode, arg2);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initUI() {
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		listView_users = (ListView) findViewById(R.id.listView_users);

		titelCustom.img_title_left.setOnClickListener(this);

		initUI_listView_users();
	}

	/**
	 * Binds the shared userInfos list to the adapter, so notifyDataSetChanged after addAll is
	 * enough to show new results.
	 */
	private void initUI_listView_users() {
		usersListViewAdapter = new UsersListViewAdapter(this, userInfos);
		listView_users.setAdapter(usersListViewAdapter);

		listView_users
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						Bundle bundle = new Bundle();
						// The row id is the index into userInfos. bitmap_head is set to null
						// before the record goes into the Bundle as Serializable, so the image is
						// not carried along.
						bundle.putLong("uid", userInfos.get((int) id).getUid());
						if (userInfos.get((int) id) != null) {
							userInfos.get((int) id).setBitmap_head(null);
							bundle.putSerializable(UserInfo.class.getName(),
									(Serializable) userInfos.get((int) id));
						}
						mainApplication.logUtil
								.d("userInfos.get((int)id).getUid()"
										+ userInfos.get((int) id).getUid());
						mainApplication.startActivity(YYYFinalActivity.this,
								UserInfoFinalActivity.class, -1,
								Boolean.valueOf(false), bundle);
					}
				});
	}

	private void updateUI() {
	}

	/**
	 * Sends the current user's ucode to the shake endpoint; APIUtil gets the response handler
	 * class, not an instance.
	 */
	private void getData_action_yaoyiyao() {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		APIUtil.request(this, 2, "api/action/yaoyiyao",
				params, Action_yaoyiyao_HttpResponseHandler.class);
	}

	/**
	 * Handles the shake request's response. Its constructor wires in the progress dialog and the
	 * callback before any response can arrive.
	 */
	public class Action_yaoyiyao_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Action_yaoyiyao_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<UserInfo>>() {
					}.getType();
					// Stays null when the body is not a JSON array of users, so a parse error is
					// treated like an empty result.
					ArrayList<UserInfo> userInfos_crt = null;
					try {
						userInfos_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only the empty case sets arg1. For example, two parsed users leave arg1 at 0
					// and are appended to the list the shake has just cleared.
					if (userInfos_crt == null || userInfos_crt.size() <= 0) {
						msg.arg1 = 1;
					} else {
						userInfos.addAll(userInfos_crt);
					}
					msg.what = YYYFinalActivity.YYYActivityHandler.UPDATE_LISTVIEW;
					handler.sendMessage(msg);
					return false;
				}

				@Override
				public boolean onCallbackFailure(int statusCode,
						Header[] headers, byte[] responseBody, Throwable error) {
					// A failure still sends UPDATE_LISTVIEW with arg1 at 0: the status text
					// returns, the now empty list is shown and the vibration stops.
					Message msg = new Message();
					msg.what = YYYFinalActivity.YYYActivityHandler.UPDATE_LISTVIEW;
					handler.sendMessage(msg);
					return false;
				}
			});
		}

		/**
		 * Blocks shake detection while the request runs; onFinish lifts it again.
		 */
		@Override
		public void onStart() {
			super.onStart();
			isCanYYY = false;
		}

		@Override
		public void onFinish() {
			super.onFinish();
			isCanYYY = true;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img_title_left:
				finish();
				break;
		}
	}

	/**
	 * Over two seconds, img_left first slides in from half its height above to its place, then
	 * from half its height below; img_right does the mirror. The second step of each set starts at
	 * 1000 ms, when the first one ends.
	 */
	public void startAnim() {// 动画
		AnimationSet animup = new AnimationSet(true); // true表示使用Animation的Interpolator
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF,
				0f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(1000);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		img_left.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true); // true表示使用Animation的Interpolator
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF,
				0f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(1000);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		img_right.startAnimation(animdn);
	}

}
