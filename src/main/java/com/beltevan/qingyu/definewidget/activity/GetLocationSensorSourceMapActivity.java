/*
 * A chat screen for picking a place to send. The first location fix, a long press or a marker drag
 * all go through choose, which stores the point as msgLocation, shows its address and puts a
 * single draggable marker on the map. A long press or a drag first asks for the point's address
 * through lookUp, and only the answer for the latest asked point is used. The MapView's lifecycle
 * calls are forwarded from this activity's own.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.db.Msg;

/**
 * Picks a place to send in a chat: starts at the device's location; a long press on the map or
 * dragging the marker picks another point, whose address is looked up. The title's right button
 * returns the place as extra "data" (a Msg.Msg_Location) with RESULT_OK; going back returns
 * nothing.
 */
public class GetLocationSensorSourceMapActivity extends BaseActivity implements AMapLocationListener,
		View.OnClickListener, AMap.OnMapLongClickListener, AMap.OnMarkerDragListener,
		GeocodeSearch.OnGeocodeSearchListener {
	private MapView mapView;
	private AMap aMap;
	private TextView tv_address;
	private LocationManagerProxy mLocationManagerProxy;
	private GeocodeSearch geocodeSearch;
	/**
	 * Null until a place is known; the right title button refuses to return while it is null.
	 */
	private Msg.Msg_Location msgLocation;
	/** The point of the last address query, which its result belongs to. */
	private LatLng pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationsensorsourcemap_activity);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.setOnMapLongClickListener(this);
		aMap.setOnMarkerDragListener(this);
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
		TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.setText(R.string.app_get_location_info);

		// GPS is enabled and updates are asked for with a 10 distance step; each successful fix
		// calls choose again.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(true);
		mLocationManagerProxy.requestLocationData("lbs", -1L, 10f, this);
	}

	/** Makes the point the chosen place and marks it; content is its address. */
	private void choose(double lat, double lng, String content) {
		msgLocation = new Msg.Msg_Location();
		msgLocation.setLat(String.valueOf(lat));
		msgLocation.setLng(String.valueOf(lng));
		msgLocation.setContent(content);
		tv_address.setText(content);
		LatLng latLng = new LatLng(lat, lng);
		// clear removes the previous marker, so the map shows only the chosen point.
		aMap.clear();
		// The marker is draggable, so dragging it leads to onMarkerDragEnd and a new address
		// lookup.
		aMap.addMarker(new MarkerOptions().position(latLng).title(content).draggable(true)).showInfoWindow();
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
	}

	private void lookUp(LatLng point) {
		// Stored before the query is sent so that onRegeocodeSearched can tell whether a result is
		// for the latest point.
		pending = point;
		// Asks for the address within a 200 radius of the point, as AMap coordinates; the answer
		// arrives in onRegeocodeSearched.
		geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
				new LatLonPoint(point.latitude, point.longitude), 200, GeocodeSearch.AMAP));
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// The first zoom to 15 is set here; choose then only moves the camera and keeps that
			// zoom.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()), 15f));
			choose(amapLocation.getLatitude(), amapLocation.getLongitude(), amapLocation.getAddress());
		} else {
			// With no fix there is no place, so the right button keeps refusing until one is
			// picked on the map.
			tv_address.setText(R.string.app_get_location_info_null);
			Log.e("AmapErr", "Location ERR:"
					+ (amapLocation == null ? "null" : amapLocation.getAMapException().getErrorCode()));
		}
	}

	@Override
	public void onMapLongClick(LatLng point) {
		lookUp(point);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		lookUp(marker.getPosition());
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0 && result != null && result.getRegeocodeAddress() != null && pending != null) {
			LatLonPoint point = result.getRegeocodeQuery().getPoint();
			// Exact comparison with pending drops the answer for an older point when the user has
			// picked another one since; such an answer is ignored silently.
			if (point.getLatitude() == pending.latitude && point.getLongitude() == pending.longitude) {
				choose(point.getLatitude(), point.getLongitude(), result.getRegeocodeAddress().getFormatAddress());
			}
		} else {
			// A non-zero rCode, or a missing result or address, shows the error text followed by
			// the code.
			Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_title_left:
				onBackPressed();
				break;
			case R.id.tv_title_right:
				if (msgLocation == null) {
					Toast.makeText(this, getString(R.string.app_get_location_info_null), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("data", msgLocation);
					// -1 keeps the platform's close transition; the place goes back under "data"
					// with RESULT_OK.
					mainApplication.finishActivity(this, -1, Activity.RESULT_OK, intent);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled here instead of by the platform, so the caller always gets
		// RESULT_CANCELED with no data.
		mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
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
		// Updates are removed before the proxy is destroyed, and the map is destroyed before
		// super.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destory();
		mapView.onDestroy();
		super.onDestroy();
	}
}
