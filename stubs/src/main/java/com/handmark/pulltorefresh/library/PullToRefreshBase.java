/* Stand-in for the Android-PullToRefresh library's PullToRefreshBase (not served by any registry):
 * a vertical LinearLayout around a scrolling view (getRefreshableView()). A drag of at least 48dp
 * that starts and ends with that view scrolled to its top starts a refresh from the start; one at
 * its bottom starts a refresh from the end. Which ends may refresh comes from the layout attribute
 * ptrMode (by name: 1 pullFromStart, 2 pullFromEnd, 3 both, 0 disabled; default pullFromStart). A
 * refresh shows a spinner at that end and calls the listener: OnRefreshListener.onRefresh, or
 * OnRefreshListener2.onPullDownToRefresh / onPullUpToRefresh. onRefreshComplete ends it. Child
 * views given to this layout (e.g. in XML) go into the refreshable view. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int MODE_START = 1;
    private static final int MODE_END = 2;

    private final T refreshableView;
    private final ProgressBar startIndicator;
    private final ProgressBar endIndicator;
    private final int mode;
    private final float pullDistance;
    private boolean ownChildren = true;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private float downY;
    private boolean atStartOnDown;
    private boolean atEndOnDown;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mode = readMode(attrs);
        pullDistance = 48 * context.getResources().getDisplayMetrics().density;
        startIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        endIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        refreshableView = createRefreshableView(context, attrs);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        startIndicator.setVisibility(GONE);
        endIndicator.setVisibility(GONE);
        addView(startIndicator, new LayoutParams(indicatorParams));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(endIndicator, new LayoutParams(indicatorParams));
        ownChildren = false;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private static int readMode(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (!"ptrMode".equals(attrs.getAttributeName(i))) {
                    continue;
                }
                String v = String.valueOf(attrs.getAttributeValue(i));
                switch (v) {
                    case "disabled": return 0;
                    case "pullFromStart": return MODE_START;
                    case "pullFromEnd": return MODE_END;
                    case "both": return MODE_START | MODE_END;
                    default:
                        try {
                            int flags = Integer.decode(v);
                            // Flag 4 and any other out-of-range number give 0 (disabled) in this
                            // stub, while the library also defines 4 as manualOnly.
                            return flags >= 0 && flags <= 3 ? flags : 0;
                        } catch (NumberFormatException e) {
                            return MODE_START;
                        }
                }
            }
        }
        return MODE_START;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        startIndicator.setVisibility(GONE);
        endIndicator.setVisibility(GONE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (ownChildren || !(refreshableView instanceof ViewGroup) || refreshableView instanceof AdapterView) {
            // When the refreshable view isn't a ViewGroup, or is an AdapterView, the child joins
            // this layout in this stub; for a non-ViewGroup the library throws
            // UnsupportedOperationException instead.
            super.addView(child, index, params);
        } else {
            ((ViewGroup) refreshableView).addView(child, index, params);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                atStartOnDown = !canScroll(-1);
                atEndOnDown = !canScroll(1);
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                // The stub checks the pull only when the finger lifts and doesn't move the content
                // while pulling, unlike the library, whose header slides out with the finger and
                // refreshes once released far enough.
                if (!refreshing && dy >= pullDistance && atStartOnDown && (mode & MODE_START) != 0 && !canScroll(-1)) {
                    startRefresh(true);
                } else if (!refreshing && -dy >= pullDistance && atEndOnDown && (mode & MODE_END) != 0 && !canScroll(1)) {
                    startRefresh(false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canScroll(int direction) {
        if (refreshableView instanceof AbsListView) {
            return ((AbsListView) refreshableView).canScrollList(direction);
        }
        return refreshableView.canScrollVertically(direction);
    }

    private void startRefresh(boolean fromStart) {
        // The stub has no setRefreshing, so a refresh only starts from a touch; the library can
        // also start one from code.
        refreshing = true;
        (fromStart ? startIndicator : endIndicator).setVisibility(VISIBLE);
        if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        } else if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }
}
