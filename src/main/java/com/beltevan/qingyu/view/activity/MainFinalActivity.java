/*
 * Hosts the five tab fragments in one frame and switches them with hide and show, so each keeps
 * its state once it has been added. onCreate wires the radio group, takes over fragments the
 * system restored, selects the messages tab, starts the message polling service and asks for one
 * location fix. Fragments are tagged by class name, which is how restore finds them after
 * recreation. onNewIntent pushes an updated session into XXFragment's list, and the back key needs
 * two presses to leave.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.FinalVarible;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.view.fragment.FjFragment;
import com.beltevan.qingyu.view.fragment.FxFragment;
import com.beltevan.qingyu.view.fragment.LXRFragment;
import com.beltevan.qingyu.view.fragment.WoFragment;
import com.beltevan.qingyu.view.fragment.XXFragment;
import com.google.gson.Gson;

/**
 * The main screen: five tabs (messages, contacts, nearby, discover, me) over the bottom radio
 * group, the unread badge on the messages tab, and the message polling service.
 */
public class MainFinalActivity extends BaseFinalActivity implements RadioGroup.OnCheckedChangeListener {
	private static final long EXIT_INTERVAL = 2000;
	public TextView tv_unreadCount;
	public XXFragment xxFragment = new XXFragment();
	private LXRFragment lxrFragment = new LXRFragment();
	private FjFragment fjFragment = new FjFragment();
	private FxFragment fxFragment = new FxFragment();
	private WoFragment woFragment = new WoFragment();
	/**
	 * The fragment shown now; it is null until the first tab change, so that change hides nothing.
	 */
	private Fragment current;
	/**
	 * Time of the last back press that showed the toast; it starts at 0, so the first press always
	 * toasts.
	 */
	private long backPressedTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tv_unreadCount = (TextView) findViewById(R.id.tv_unreadCount);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.main_radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		// After recreation the fragment manager already holds the earlier fragments under their
		// class-name tags. Swapping the fields to those instances keeps new copies from being
		// added on top, and hiding them all leaves the next tab change to pick the visible one.
		if (savedInstanceState != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			xxFragment = (XXFragment) restore(transaction, xxFragment);
			lxrFragment = (LXRFragment) restore(transaction, lxrFragment);
			fjFragment = (FjFragment) restore(transaction, fjFragment);
			fxFragment = (FxFragment) restore(transaction, fxFragment);
			woFragment = (WoFragment) restore(transaction, woFragment);
			transaction.commit();
		}
		// The tab shown is chosen in onCheckedChanged, so the messages tab is selected here rather
		// than its fragment added directly.
		radioGroup.check(R.id.radio_xx);
		// Runs on every onCreate; for a service already running, startService delivers a new start
		// command rather than a second instance.
		startService(new Intent(this, GetMsgService.class));
		locate();
	}

	/**
	 * Locates the user once: the Fx tab and creating a group read the place from
	 * mainApplication.addressInfo, and WelcomeActivity restores it from user_addressInfo.
	 */
	private void locate() {
		final LocationManagerProxy proxy = LocationManagerProxy.getInstance(this);
		proxy.requestLocationData("lbs", -1, 50, new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				// The proxy is released in the first callback, so only one fix is handled.
				proxy.destory();
				// A failed fix leaves both the current place and the saved one unchanged.
				if (location.getAMapException().getErrorCode() != 0) {
					return;
				}
				// Reusing the existing object keeps any field not set below.
				AddressInfo addressInfo = mainApplication.addressInfo != null ? mainApplication.addressInfo : new AddressInfo();
				addressInfo.setLatitude(location.getLatitude());
				addressInfo.setLongitude(location.getLongitude());
				addressInfo.setLat(location.getLatitude());
				addressInfo.setLng(location.getLongitude());
				addressInfo.setAddress(location.getAddress());
				addressInfo.setProvincename(location.getProvince());
				addressInfo.setCityname(location.getCity());
				addressInfo.setDistrictname(location.getDistrict());
				mainApplication.addressInfo = addressInfo;
				// Saved as JSON in user_share, so the place outlives the process.
				SharedUtil.commitInfo(getSharedPreferences("user_share", MODE_PRIVATE),
						FinalVarible.USER_ADDRESS_INFO, new Gson().toJson(addressInfo));
			}

			@Override
			public void onLocationChanged(Location location) {
			}
		});
	}

	private Fragment restore(FragmentTransaction transaction, Fragment fragment) {
		// This tag matches the one given to add in onCheckedChanged.
		Fragment restored = getFragmentManager().findFragmentByTag(fragment.getClass().getName());
		if (restored == null) {
			return fragment;
		}
		transaction.hide(restored);
		return restored;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id not listed, radio_xx included, falls back to the messages tab; radio_fz maps to
		// FjFragment.
		Fragment next = checkedId == R.id.radio_lxr ? lxrFragment
				: checkedId == R.id.radio_fz ? fjFragment
				: checkedId == R.id.radio_fx ? fxFragment
				: checkedId == R.id.radio_w ? woFragment : xxFragment;
		if (next == current) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (current != null) {
			transaction.hide(current);
		}
		// The first selection adds the fragment under its class-name tag; later selections only
		// show it.
		if (next.isAdded()) {
			transaction.show(next);
		} else {
			transaction.add(R.id.frameLayout_main, next, next.getClass().getName());
		}
		transaction.commit();
		current = next;
	}

	/** A chat screen returns here with its session, whose unread count it has cleared. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Msg_session session = (Msg_session) intent.getSerializableExtra(Msg_session.class.getName());
		// Only the first session with the same id is replaced, and the list is redrawn through
		// XXFragment's handler. No match, or no list yet, leaves it unchanged.
		if (session != null && xxFragment.msg_sessions != null) {
			for (int i = 0; i < xxFragment.msg_sessions.size(); i++) {
				if (xxFragment.msg_sessions.get(i).getId() == session.getId()) {
					xxFragment.msg_sessions.set(i, session);
					xxFragment.handler.sendEmptyMessage(XXFragment.RootHandler.UPDATE_LISTVIEW);
					break;
				}
			}
		}
	}

	/** Back twice within two seconds leaves the app. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t shows the toast; another at t + 1500 ms is within 2000 and
			// exits; one at t + 2500 ms shows the toast again.
			if (System.currentTimeMillis() - backPressedTime > EXIT_INTERVAL) {
				backPressedTime = System.currentTimeMillis();
				Toast.makeText(this, R.string.exitpressedagain, Toast.LENGTH_SHORT).show();
			} else {
				ExitApp.getInstance().finishAllActivity();
				ExitApp.getInstance().finishAllService();
			}
			// Consuming the key keeps the default back action from closing just this screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
