/*
 * Shows the activity_login layout inside a retained support fragment. Its header bar shows the app
 * name as title, its left button logs out through HelperUtil, and its right button is hidden.
 * onAttach records the host Activity, which must implement OnFunctionListener, and onClick uses
 * that recorded Activity for logout. Lifecycle steps are written to Logger under TAG.
 */
package com.beltevan.qingyu.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.RefreshListView;
import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.OnFunctionListener;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

public class BaseFragment extends Fragment implements View.OnClickListener, RefreshListView.IOnRefreshListener {
    private static final String TAG= "OrderFoodFragment";
    private Gson gson;
    private OnFunctionListener listener;
    private RequestParams params;
    private Dialog dialog;
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes. onCreate and onDestroy are skipped
        // there, so gson is set once, while onAttach still runs for each new host Activity and
        // updates mActivity.
        setRetainInstance(true);//在切换到横市竖屏时实例没有被重写被构造，在Activity被回收时Fragment被回收被重构
        // onAttach runs before onCreate, so getActivity() here gives the same host that onAttach
        // already stored.
        mActivity = this.getActivity();
        Logger.i(TAG, "oncreate");
        gson=new Gson();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "oncreateView");
        // Inflated with a null parent, so the layout_* attributes on the layout's root element
        // have no parent to apply to.
        View view = inflater.inflate(R.layout.activity_login, null);
        initHeaderBar(view);
        initWidget(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException when the host Activity does not implement OnFunctionListener,
        // before super.onAttach is reached.
        listener = (OnFunctionListener) activity;
        mActivity = activity;
        super.onAttach(activity);
    }

    private void initHeaderBar(View view) {
        TextView tv_title = (TextView) view.findViewById(R.id.bar_title);
        tv_title.setText(R.string.app_name);
        TextView text_lefTextView = (TextView) view
                .findViewById(R.id.bar_left_textbutton);
        text_lefTextView
                .setBackgroundResource(R.drawable.imagebutton_logoutbutton);
        text_lefTextView.setOnClickListener(this);
        Button btn_right = (Button) view.findViewById(R.id.bar_right_textbutton);
        // INVISIBLE rather than GONE keeps the button's space, so the bar's layout stays the same.
        btn_right.setVisibility(View.INVISIBLE);
    }

    private void initWidget(View view) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the left header button is handled; other ids fall to default.
            case R.id.bar_left_textbutton:
                // Logout uses the Activity recorded in onAttach, not a fresh getActivity().
                HelperUtil.logOut(mActivity);
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With setRetainInstance(true) this runs only when the fragment is truly destroyed, not on
        // rotation.
        Logger.i(TAG, "onDestory");
    }

    @Override
    public void OnRefresh() {

    }

}
