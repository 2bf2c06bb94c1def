/* Stand-in for AMap's 2D MapView (not served by any registry): the map renderer can't be had, so
 * this plain view draws its AMap's markers (dot, and title when the info window is shown) around the
 * camera centre on a blank background, keeps the camera across a saved instance state, turns a long
 * press into OnMapLongClickListener.onMapLongClick at the pressed point, and lets the user drag a
 * draggable marker (OnMarkerDragListener). Points and pixels are converted with a flat projection of
 * 256 * 2^zoom pixels per 360 degrees. */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "com.amap.api.maps2d.MapView.lat";
    private static final String STATE_LNG = "com.amap.api.maps2d.MapView.lng";
    private static final String STATE_ZOOM = "com.amap.api.maps2d.MapView.zoom";

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float downX;
    private float downY;
    private boolean moved;
    private Marker dragged;
    private final Runnable longPress = () -> {
        if (map.mapLongClickListener != null) {
            map.mapLongClickListener.onMapLongClick(toLatLng(downX, downY));
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE4));
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LAT)) {
            map.cameraTarget = new LatLng(savedInstanceState.getDouble(STATE_LAT), savedInstanceState.getDouble(STATE_LNG));
            map.cameraZoom = savedInstanceState.getFloat(STATE_ZOOM);
        }
    }

    /**
     * Empty in this stub; AMap's MapView resumes its map rendering here, but this view has nothing
     * to resume.
     */
    public void onResume() {
    }

    public void onPause() {
        removeCallbacks(longPress);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(STATE_LAT, map.cameraTarget.latitude);
        outState.putDouble(STATE_LNG, map.cameraTarget.longitude);
        outState.putFloat(STATE_ZOOM, map.cameraZoom);
    }

    public void onDestroy() {
        removeCallbacks(longPress);
        map.markers.clear();
    }

    private double pixelsPerDegree() {
        // Degrees map linearly to pixels at every latitude here, unlike AMap's Web Mercator map,
        // so points far north or south of the centre land on other pixels than on AMap.
        return 256 * density * Math.pow(2, map.cameraZoom) / 360.0;
    }

    private LatLng toLatLng(float x, float y) {
        double ppd = pixelsPerDegree();
        double lat = map.cameraTarget.latitude - (y - getHeight() / 2f) / ppd;
        double lng = map.cameraTarget.longitude + (x - getWidth() / 2f) / ppd;
        return new LatLng(Math.max(-85, Math.min(85, lat)), ((lng + 540) % 360) - 180);
    }

    private float toX(LatLng p) {
        return (float) (getWidth() / 2f + (p.longitude - map.cameraTarget.longitude) * pixelsPerDegree());
    }

    private float toY(LatLng p) {
        return (float) (getHeight() / 2f - (p.latitude - map.cameraTarget.latitude) * pixelsPerDegree());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(14 * density);
        for (Marker m : map.markers) {
            if (m.getPosition() == null) {
                continue;
            }
            float x = toX(m.getPosition());
            float y = toY(m.getPosition());
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 6 * density, paint);
            if (m.infoWindowShown() && m.title() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(m.title(), x - paint.measureText(m.title()) / 2, y - 10 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                moved = false;
                dragged = null;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    moved = true;
                    removeCallbacks(longPress);
                    // A drag starts on any move past the touch slop from a draggable marker,
                    // whereas on AMap a marker drag begins with a long press on it.
                    dragged = draggableMarkerAt(downX, downY);
                    if (dragged != null && map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragStart(dragged);
                    }
                }
                // A drag that doesn't start on a draggable marker does nothing here, whereas
                // AMap's map pans the camera with it; pinch zoom is missing too.
                if (dragged != null) {
                    dragged.moveTo(toLatLng(ev.getX(), ev.getY()));
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDrag(dragged);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragged != null && map.markerDragListener != null) {
                    map.markerDragListener.onMarkerDragEnd(dragged);
                }
                dragged = null;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private Marker draggableMarkerAt(float x, float y) {
        float reach = 24 * density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            if (m.draggable() && m.getPosition() != null
                    && Math.hypot(toX(m.getPosition()) - x, toY(m.getPosition()) - y) <= reach) {
                return m;
            }
        }
        return null;
    }
}
