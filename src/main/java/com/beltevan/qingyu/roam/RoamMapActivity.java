/*
 * Shows the user's position on an AMap 2D map and can pass it on to RoamActivity. On create it
 * starts a one-shot location request. Each successful fix, or each find_one reply from the server,
 * fills addressInfo and redraws a single marker at the centre of the view. The activity lifecycle
 * calls are forwarded to the MapView, and onDestroy stops and releases the location proxy. VIP
 * users (is_vip == 1) get a draggable marker, and the end of a drag writes the new position back
 * into addressInfo.
 */
package com.beltevan.qingyu.roam;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

public class RoamMapActivity extends BaseActivity implements AMapLocationListener, AMap.OnMarkerDragListener,View.OnClickListener {
    private LocationManagerProxy mLocationManagerProxy;
    private MapView mapView;
    private AMap aMap;

    private TitelCustom titelCustom;
    private ImageView myBtn, dwBtn;
    /**
     * Carries two coordinate pairs: lat/lng as the server sends them, and latitude/longitude.
     * find_one and marker drags set both pairs, but a device fix sets only latitude/longitude.
     */
    private AddressInfo addressInfo;

    /**
     * Created in onCreate on the main thread, so messages sent to it from the HTTP callback run
     * drawMarkers on that thread.
     */
    private RootHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roammap);

        handler = new RootHandler();

        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        initUI();
        init_mLocationManagerProxy();
        initMap();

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
        super.onDestroy();
        mapView.onDestroy();
        // Nulling the field after destory lets init_mLocationManagerProxy build a fresh proxy if
        // it is called again.
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destory();
            mLocationManagerProxy = null;
        }
    }

    private void initUI() {
        //软键盘
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        //标题
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);

        myBtn = (ImageView) findViewById(R.id.myBtn);
        dwBtn = (ImageView) findViewById(R.id.dwBtn);

        myBtn.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        myBtn.setOnClickListener(this);
        dwBtn.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        dwBtn.setOnClickListener(this);
    }

    private void initMap() {
        // aMap stays non-null after the first call, so setUpMap runs only once.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        // The drag listener is registered only for VIP users. drawMarkers makes the marker
        // draggable under the same check, so onMarkerDragEnd is reached only for them.
        if (mainApplication.getUserInfo().getIs_vip() == 1) {
            aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
        }
        aMap.getUiSettings().setMyLocationButtonEnabled(false);//不显示自带按钮
    }

    /**
     * 初始化定位
     */
    public void init_mLocationManagerProxy() {
        // The proxy is reused across calls. Each call, including one from a dwBtn tap, issues a
        // new request, which is how that button refreshes the fix.
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        }
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用destroy()方法
        // 其中如果间隔时间为－1，则定位只定一次,
        mLocationManagerProxy.setGpsEnable(true);
        mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
    }

    // -----------------------以下为重写方法-----------------------------------
    @Override
    public void onLocationChanged(Location arg0) {
    }

    /**
     * These callbacks, like onLocationChanged(Location) above, are empty. Fixes are handled only
     * by the AMapLocation overload.
     */
    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // Error code 0 marks a usable fix. A non-null location with any other code is only logged,
        // and a null one is dropped, so in both cases the marker stays as it was.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            LatLng latlng = new LatLng(amapLocation.getLatitude(),
                    amapLocation.getLongitude());

            // A fix keeps the rest of an existing addressInfo, such as one loaded by find_one, and
            // replaces only latitude and longitude.
            if (addressInfo == null) {
                addressInfo = new AddressInfo();
            }
            addressInfo.setLatitude(amapLocation.getLatitude());
            addressInfo.setLongitude(amapLocation.getLongitude());

            drawMarkers(latlng, amapLocation.getDistrict());
        } else if (amapLocation != null) {
            Log.e("AmapErr", "Location ERR:"
                    + amapLocation.getAMapException().getErrorCode());
        }
    }

    @Override
    public void onMarkerDrag(Marker arg0) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // addressInfo is non-null here because the only marker comes from drawMarkers, and both of
        // its callers set addressInfo first. Both pairs are updated so the dragged spot is what
        // tv_title_right passes on.
        addressInfo.setLat(marker.getPosition().latitude);
        addressInfo.setLatitude(marker.getPosition().latitude);

        addressInfo.setLng(marker.getPosition().longitude);
        addressInfo.setLongitude(marker.getPosition().longitude);
    }

    @Override
    public void onMarkerDragStart(Marker arg0) {

    }

    public void drawMarkers(LatLng latlng, String add) {
        aMap.clear();// 清理所有Marker等覆盖物
        String titel = add;
        if (mainApplication.getUserInfo().getIs_vip() == 1) {
            // For a VIP the title is the district followed by the vip_my string in parentheses;
            // for example, district D becomes D(vip_my text).
            titel = String.format(titel + "(%1$s)", getString(R.string.vip_my));
        }
        Marker marker = aMap.addMarker(new MarkerOptions()
                .position(latlng)
                .title(titel)
                .draggable(false));// 生成MarkerOptions，并添加到amap地图上
        marker.showInfoWindow();// 设置默认显示一个infowinfow
        if (mainApplication.getUserInfo().getIs_vip() == 1) {
            marker.setDraggable(true);
        }
        // changeLatLng moves the centre of the view to the marker and keeps the current zoom
        // level.
        CameraUpdate update = CameraUpdateFactory.changeLatLng(latlng);
        aMap.moveCamera(update);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myBtn:
                // find_one looks up the server record for this user's ucode. Its reply replaces
                // addressInfo and redraws the marker through RootHandler.
                RequestParams params = new RequestParams();
                params.put("ucode", mainApplication.getUserInfo().getUcode(this));
                APIUtil.request(this, 2, "api/roam/find_one", params, Roam_find_one_HttpResponseHandler.class);

                break;

            case R.id.dwBtn:
                // Starts a fresh location request. The resulting fix overwrites the latitude and
                // longitude and redraws the marker.
                init_mLocationManagerProxy();
                break;
            //左上角的返回按钮setResult结果值得设置
            case R.id.img_title_left:
                mainApplication.finishActivity(this, -1, RESULT_CANCELED, null);
                break;
            case R.id.tv_title_right:
                // addressInfo is still null until a fix or a find_one reply has arrived, and the
                // lists need a place. The fx_my title puts RoamActivity in its tabbed mode.
                if (addressInfo == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable(AddressInfo.class.getName(), addressInfo);
                bundle.putString("titel", getString(R.string.fx_my));
                mainApplication.startActivity(this, RoamActivity.class, -1, false, bundle);
                break;
        }
    }


    //自定义Handler类，处理消息内容
    private class RootHandler extends Handler {
        public static final int UPDATE_ADDRESS = 1;
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public static final int UPDATE_LISTVIEW = 3;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case RootHandler.UPDATE_ADDRESS:


                    // Reads lat/lng rather than latitude/longitude. The find_one callback has just
                    // copied lng/lat into longitude/latitude, so the two pairs agree for this
                    // redraw.
                    LatLng latlng = new LatLng(addressInfo.getLat(),
                            addressInfo.getLng());
                    drawMarkers(latlng, addressInfo.getDistrictname());
                    break;

                default:
                    break;
            }
        }
    }

    public class Roam_find_one_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Roam_find_one_HttpResponseHandler(Looper looper) {
            super(looper);
            setMsg(RoamMapActivity.this.getString(R.string.sjmy));
            setProgressDialogFragment(RoamMapActivity.this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    Gson gson = new Gson();
                    try {
                        // A reply that fails to parse is only logged. A null result from fromJson,
                        // as for an empty body, is skipped. In both cases addressInfo and the map
                        // stay unchanged.
                        AddressInfo newAddressInfo = gson.fromJson(data, AddressInfo.class);
                        if (newAddressInfo != null) {
                            // Copying lng/lat into longitude/latitude gives RoamActivity's
                            // fragments, which read longitude and latitude, the server position.
                            newAddressInfo.setLongitude(newAddressInfo.getLng());
                            newAddressInfo.setLatitude(newAddressInfo.getLat());

                            RoamMapActivity.this.addressInfo = newAddressInfo;
                            // The redraw goes through the handler rather than running here, so
                            // drawMarkers runs on the thread that created RootHandler.
                            Message msg = new Message();
                            msg.what = RootHandler.UPDATE_ADDRESS;
                            RoamMapActivity.this.handler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;//返回true，结束
                }

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    return super.onCallbackSuccess(resultInfo);
                }
            });
        }
    }

}
