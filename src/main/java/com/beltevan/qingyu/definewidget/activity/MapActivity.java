/*
 * Shows one place on the map with a titled marker at zoom 15. It uses the AddressInfo extra when
 * one is passed. Otherwise it asks for the device's location and shows each fix with the "my
 * location" title. The location proxy exists only in that second case, which is why onDestroy
 * checks it for null. The MapView's lifecycle calls are forwarded from this activity's own.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.tools.StringUtil;

/**
 * Shows a place on the map: the AddressInfo passed under its class name (a shop, with its name as
 * the marker's title), or the device's own location when none is passed.
 */
public class MapActivity extends BaseActivity implements AMapLocationListener, View.OnClickListener {
	private MapView mapView;
	private AMap aMap;
	private LocationManagerProxy mLocationManagerProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);

		// The extra is looked up under AddressInfo's full class name, so the caller must put it
		// under that same key.
		AddressInfo addressInfo = (AddressInfo) getIntent().getSerializableExtra(AddressInfo.class.getName());
		if (addressInfo != null) {
			// A null title becomes empty; the screen title is replaced only when the text is not
			// empty, otherwise the layout's own title stays.
			String title = StringUtil.nullToEmpty(addressInfo.getTitel());
			if (!"".equals(title)) {
				titelCustom.tv_title_tv.setText(title);
			}
			// With a place given, no location is requested at all.
			showPlace(new LatLng(addressInfo.getLatitude(), addressInfo.getLongitude()), title);
		} else {
			// Only this branch creates the proxy, so it stays null when a place was passed.
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
			mLocationManagerProxy.setGpsEnable(true);
			mLocationManagerProxy.requestLocationData("lbs", -1L, 10f, this);
		}
	}

	private void showPlace(LatLng latLng, String title) {
		// clear keeps a single marker when new fixes arrive.
		aMap.clear();
		aMap.addMarker(new MarkerOptions().position(latLng).title(title)).showInfoWindow();
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// On a failed fix the map is left as it was, and only the error code is logged.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			showPlace(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()),
					getString(R.string.app_my_Location));
		} else {
			Log.e("AmapErr", "Location ERR:"
					+ (amapLocation == null ? "null" : amapLocation.getAMapException().getErrorCode()));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_title_left) {
			// -1 keeps the platform's close transition; nothing is returned to the caller.
			mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The null check covers screens opened with a place, where no proxy was made.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mapView.onDestroy();
		super.onDestroy();
	}
}
