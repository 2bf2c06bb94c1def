/*
 * Shows an AMap map on which the user fixes one location and returns it to the caller. onCreate
 * either marks an AddressInfo passed in the intent or starts a location request. A location fix,
 * or a long press that is reverse-geocoded, fills the shared addressInfo and redraws a single
 * marker. The title back button or the back key calls setResultOK, which falls back to the last
 * saved location, stores addressInfo as JSON under "my_location" and returns its fields as intent
 * extras. The lifecycle methods forward to MapView, whose onCreate runs before the map is fetched.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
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
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.tools.AMapUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.google.gson.Gson;

/**
 * 地图界面
 * 
 */
public class Map2Activity extends BaseActivity implements
		AMapLocationListener, View.OnClickListener, AMap.OnMapLongClickListener,
		GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Fetched once from mapView in initMap and configured in setUpMap; null until then.
	 */
	private AMap aMap;
	private MapView mapView;
	private TitelCustom titelCustom;
	/**
	 * Passed as the distance argument of the location request and reused as the zoom level for a
	 * geocoded point, so changing it affects both.
	 */
	private float LocationDataSize = 10f;
	private LocationManagerProxy mLocationManagerProxy;
	private LatLng latLng;
	/**
	 * Point of the latest long press; onRegeocodeSearched accepts a result only when its query
	 * point equals this one exactly.
	 */
	private LatLonPoint latLonPoint;
	private GeocodeSearch geocoderSearch;
	private String addressName;
	/**
	 * The location being chosen, shared by both callbacks and setResultOK; null until the intent,
	 * a fix or a geocode result supplies one.
	 */
	private AddressInfo addressInfo;
	private Gson gson = new Gson();
	private SharedPreferences user_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		user_share = getSharedPreferences("user_share", 0);
		mapView = (MapView) findViewById(R.id.map);
		// Runs before initMap, whose getMap call needs the view already created with the saved
		// state.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// An AddressInfo is read only when a "data" extra is present, and it is looked up under
		// the AddressInfo class name key.
		if (getIntent().hasExtra("data")) {// 重新封装地址数据对象
			addressInfo = (AddressInfo) getIntent().getSerializableExtra(
					AddressInfo.class.getName());
		}
		initUI();// 初始化界面
		initMap();// 初始化地图
		// Without a passed location a fix is requested; with one, its coordinates are marked and
		// centered at once, with no geocoding.
		if (addressInfo == null) {
			init_mLocationManagerProxy();
		} else {
			latLng = new LatLng(addressInfo.getLatitude(),
					addressInfo.getLongitude());
			// 清除所有Marker等覆盖物
			aMap.clear();
			Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
					.title(getString(R.string.app_my_Location)).draggable(true));
			marker.showInfoWindow();// 设置默认显示一个infowinfow
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.changeLatLng(latLng);
			aMap.moveCamera(cameraUpdate);
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The proxy stays null when no location request was made; otherwise updates are removed
		// before it is released.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mapView.onDestroy();
	}

	// 初始化UI界面
	private void initUI() {
		// 标题
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);

	}

	// 初始化地址
	private void initMap() {
		// Guards setUpMap so the listeners and the GeocodeSearch are created only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		// 设置显示定位按钮 并且可以点击
		UiSettings settings = aMap.getUiSettings();
		// 是否显示定位按钮
		settings.setMyLocationButtonEnabled(true);
		// 是否可触发定位并显示定位层
		aMap.setMyLocationEnabled(true);
		aMap.setOnMapLongClickListener(this);// 对amap添加长按地图事件监听器
		geocoderSearch = new GeocodeSearch(this);// 搜索及编辑附近信息
		geocoderSearch.setOnGeocodeSearchListener(this);// 设置地图搜索监听
	}

	/**
	 * 采用Location Sdk定位方式 定位获取当前的位置经纬度
	 */
	public void init_mLocationManagerProxy() {
		if (mLocationManagerProxy == null) {
			// Reuses an existing proxy, so a repeated call only issues a new request.
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// 启用GPS影响Location
		mLocationManagerProxy.setGpsEnable(true);
		mLocationManagerProxy.requestLocationData(
				"lbs", -1L, LocationDataSize, this);
	}

	/**
	 * 定位回调
	 */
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
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 counts as success; a null location or any other code is only logged
		// and leaves addressInfo unchanged.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			latLng = new LatLng(amapLocation.getLatitude(),
					amapLocation.getLongitude());
			if (addressInfo == null) {
				addressInfo = new AddressInfo();
			}
			addressInfo.setLatitude(amapLocation.getLatitude());
			addressInfo.setLongitude(amapLocation.getLongitude());
			addressInfo.setLat(amapLocation.getLatitude());
			addressInfo.setLng(amapLocation.getLongitude());
			addressInfo.setAddress(amapLocation.getAddress());
			// Long.parseLong throws NumberFormatException if the city code is empty or not
			// numeric.
			addressInfo.setCityid(Long.parseLong(amapLocation.getCityCode()));
			addressInfo.setCityname(amapLocation.getCity());
			addressInfo.setProvincename(amapLocation.getProvince());
			addressInfo.setDistrictname(amapLocation.getDistrict());
			// Each accepted fix replaces the marker and recenters the camera on it.
			drawMarkers(latLng, getString(R.string.app_my_Location), true);
		} else {
			Log.e("AmapErr",
					"Location ERR:"
							+ (amapLocation == null ? "null" : amapLocation
									.getAMapException().getErrorCode()));
		}
	}

	/**
	 * 往地图上添加marker
	 */
	public void drawMarkers(LatLng latLng, String add, boolean isMoveCamera) {
		// Clearing first keeps at most one marker on the map.
		aMap.clear();
		Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
				.title(add).draggable(true));
		marker.showInfoWindow();// 设置默认显示一个infowinfow
		if (isMoveCamera) {
			CameraUpdate cameraUpdate = CameraUpdateFactory
					.changeLatLng(latLng);
			aMap.moveCamera(cameraUpdate);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:// 返回数据结果
			setResultOK();
			break;
		}
	}

	/**
	 * 响应地理编码
	 * 
	 * @param latLonPoint
	 */
	public void getAddress(LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 范围200米
		geocoderSearch.getFromLocationAsyn(query);
	}

	/**
	 * 地图长时间按下事件
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		// The result arrives later in onRegeocodeSearched, which reads this field. A second long
		// press before then replaces the point, and the answer for the first one is ignored.
		latLonPoint = AMapUtil.convertToLatLonPoint(point);
		getAddress(latLonPoint);
	}

	/**
	 * 地理编码查询回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	/**
	 * 逆地理编码查询回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// rCode 0 is handled as success; 27 and 32 show the network and key error strings, and any
		// other code is appended to the generic error text.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				LatLonPoint point = result.getRegeocodeQuery().getPoint();
				if (point.getLatitude() != latLonPoint.getLatitude()
						|| point.getLongitude() != latLonPoint.getLongitude()) {
					return;
				}
				addressName = result.getRegeocodeAddress().getFormatAddress()
						+ getString(R.string.fujin);
				// The camera is animated here, so drawMarkers below is told not to move it again.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						AMapUtil.convertToLatLng(latLonPoint),// 设置镜头总地图中心点ll
						LocationDataSize));// LocationDataSize 决定缩放级别
				latLng = AMapUtil.convertToLatLng(latLonPoint);
				if (addressInfo == null) {
					addressInfo = new AddressInfo();
				}
				addressInfo.setAddress(addressName);
				addressInfo.setLat(latLng.latitude);
				addressInfo.setLng(latLng.longitude);
				addressInfo.setLatitude(latLng.latitude);
				addressInfo.setLongitude(latLng.longitude);
				// As in onLocationChanged, a non-numeric city code makes parseLong throw.
				addressInfo.setCityid(Long.parseLong(result
						.getRegeocodeAddress().getCityCode()));
				addressInfo.setCityname(result.getRegeocodeAddress().getCity());
				addressInfo.setProvincename(result.getRegeocodeAddress()
						.getProvince());
				addressInfo.setDistrictname(result.getRegeocodeAddress()
						.getDistrict());
				drawMarkers(latLng, StringUtil.nullToEmpty((addressInfo
						.getAddress())), false);
			} else {
				Toast.makeText(this, getString(R.string.no_result), Toast.LENGTH_SHORT).show();
			}
		} else if (rCode == 27) {
			Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		} else if (rCode == 32) {
			Toast.makeText(this, getString(R.string.error_key), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置activity返回值
	 */
	private void setResultOK() {
		// With no address yet, the JSON saved under "my_location" is reused; Gson returns null for
		// an empty string, so the first run ends with a new empty AddressInfo.
		if (addressInfo == null || "".equals(addressInfo.getAddress())) {
			String locationStr = user_share.getString("my_location", "");
			addressInfo = gson.fromJson(locationStr, AddressInfo.class);
			if (addressInfo == null) {
				addressInfo = new AddressInfo();
			}
		}
		Intent intent = getIntent();
		if (intent == null) {
			intent = new Intent();
		}
		// 写入地址信息
		String my_Location = gson.toJson(addressInfo);
		// The returned location is written back on every exit, so it becomes the fallback for the
		// next visit.
		SharedUtil.commitInfo(user_share, "my_location", my_Location);
		intent.putExtra("address", addressInfo.getAddress());
		// Latitude and longitude come from getLat and getLng, which both callbacks set to the same
		// values as getLatitude and getLongitude; this class never sets the province or district
		// ids, so they carry whatever the passed or saved AddressInfo held.
		intent.putExtra("latitude", addressInfo.getLat());
		intent.putExtra("longitude", addressInfo.getLng());
		intent.putExtra("provinceId", addressInfo.getProvinceid());
		intent.putExtra("cityId", addressInfo.getCityid());
		intent.putExtra("districtId", addressInfo.getDistrictid());
		// 3 is the closing animation; the result code is -1, RESULT_OK.
		mainApplication.finishActivity(this, 3, -1, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key also returns the location, and then the default back handling still
			// runs.
			setResultOK();// 主动响应activity返回值
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
