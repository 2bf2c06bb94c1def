/*
 * Keeps one shared registry of live activities and services that screens add themselves to and
 * remove themselves from. The finishAll methods close everything in it and empty it.
 * method_exitRequest sends the logout request through APIUtil, which builds the
 * Logout_HttpResponseHandler inner class with this object as its outer instance.
 */
package com.beltevan.qingyu.common;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;

import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running activities and services, so that leaving the app or logging out can close
 * them all.
 */
public class ExitApp {
	private static ExitApp instance;
	private final List<Activity> activities = new ArrayList<Activity>();
	private final List<Service> services = new ArrayList<Service>();

	public static ExitApp getInstance() {
		if (instance == null) {
			instance = new ExitApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// contains keeps each activity in the list at most once, so re-adding one is harmless.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void addService(Service service) {
		if (!services.contains(service)) {
			services.add(service);
		}
	}

	public void removeService(Service service) {
		services.remove(service);
	}

	public void finishAllActivity() {
		// A copy is walked, so a removeActivity call made while an activity finishes cannot break
		// the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			// Activities that are already finishing are skipped rather than finished twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	public void finishAllService() {
		// A copy is walked for the same reason as in finishAllActivity.
		for (Service service : new ArrayList<Service>(services)) {
			service.stopSelf();
		}
		services.clear();
	}

	/** Tells the server that the signed-in user leaves, so that its ucode ends. */
	public void method_exitRequest(Activity activity) {
		UserInfo userInfo = MainApplication.getInstance().getUserInfo();
		// With nobody signed in there is no ucode, so no request is sent.
		if (userInfo == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.add("ucode", userInfo.getUcode(activity));
		// Passing this lets APIUtil fill both the outer-instance parameter and the Looper
		// parameter of the inner handler's constructor.
		APIUtil.request(this, 2, FinalVarible.URL_LOGOUT, params, Logout_HttpResponseHandler.class);
	}

	public class Logout_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Logout_HttpResponseHandler(Looper looper) {
			super(looper);
		}
	}
}
