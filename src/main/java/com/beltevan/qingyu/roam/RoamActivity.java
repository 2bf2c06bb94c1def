/*
 * Hosts the roam lists inside R.id.layout_show. onCreate reads the AddressInfo passed in the
 * intent under its class name and then builds the UI. If reading it throws, a toast is shown and
 * the UI is never built. The "titel" extra chooses the layout. When it equals the fx_gzh string,
 * only RoamShopsFragment is shown and the radio group is hidden. Otherwise rb1 and rb2 swap
 * between RoamUsersFragment and RoamShopsFragment, and each fragment is created once and reused on
 * later switches.
 */
package com.beltevan.qingyu.roam;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

public class RoamActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public so the hosted fragments can read it. RoamShopsFragment sends its longitude and
     * latitude as the lng and lat of every list request, so it must be non-null before a shops
     * list loads.
     */
    public AddressInfo addressInfo;
    private RoamUsersFragment roamUsersFragment;
    private RoamShopsFragment roamShopsFragment;
    private TitelCustom titelCustom;
    private RadioGroup rg;
    private RadioButton rb1, rb2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_roam);

        try {
            if (getIntent() != null) {
                addressInfo = (AddressInfo) getIntent().getSerializableExtra(AddressInfo.class.getName());
            }
        } catch (Exception e) {
            Toast.makeText(RoamActivity.this,getString(R.string.app_dialog_progress_loading_none), Toast.LENGTH_SHORT).show();

            e.printStackTrace();
            // Returning here skips initUI, so the title, the radio group and the fragment area are
            // never set up.
            return;
        }

        initUI();
    }

    @Override
    public void onClick(View v) {
        // A tap that arrives while the activity is already finishing is ignored, so finishActivity
        // does not run a second time.
        if (!isFinishing()) {
            switch (v.getId()) {
                //左上角的返回按钮setResult结果值得设置
                case R.id.img_title_left:
                    mainApplication.finishActivity(this, -1, RESULT_CANCELED, null);
                    break;
                default:
                    break;
            }
        }
    }

    private void initUI() {
        //软键盘
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        //标题
        titelCustom.img_title_left.setOnClickListener(this);
        String titel = null;
        if (getIntent() != null) {
            titel = getIntent().getStringExtra("titel");
            if (titel != null) {
                titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(titel));
            }
        }
        rg= (RadioGroup) findViewById(R.id.rg);
        rb1= (RadioButton) findViewById(R.id.rb1);
        rb2= (RadioButton) findViewById(R.id.rb2);
        // Calling equals on the resource string handles a missing "titel" extra: equals(null) is
        // false, so a null title leads to the tabbed branch.
        if (getString(R.string.fx_gzh).equals(titel)) {
            //商家用户
            rg.setVisibility(View.GONE);
            if (roamShopsFragment == null) {
                roamShopsFragment = new RoamShopsFragment();
            }
            ActivityUtil.replaceFragment_open(this, R.id.layout_show, roamShopsFragment, false);
        } else {
            //添加fragment前先初始化
            initFragment();
        }


    }

    private void initFragment() {
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                mainApplication.logUtil.d("setOnCheckedChangeListener");
                switch (checkedId) {
                    case R.id.rb1:
                        mainApplication.logUtil.d("checkedId==rb1");
                        mainApplication.logUtil.d("roamShopsFragment:"+roamShopsFragment);
                        // Reusing the same instance means RoamShopsFragment keeps its inflated
                        // view across switches, though it reloads its first page each time its
                        // view is created.
                        if (roamUsersFragment == null) {
                            roamUsersFragment = new RoamUsersFragment();
                        }

                        ActivityUtil.replaceFragment_open(RoamActivity.this, R.id.layout_show, roamUsersFragment, false);

                        break;

                    case R.id.rb2:
                        mainApplication.logUtil.d("checkedId==rb2");
                        mainApplication.logUtil.d("roamUsersFragment:"+roamUsersFragment);
                        if (roamShopsFragment == null) {
                            roamShopsFragment = new RoamShopsFragment();
                        }

                        ActivityUtil.replaceFragment_open(RoamActivity.this, R.id.layout_show, roamShopsFragment, false);
                        break;
                    default:
                        break;
                }
            }
        });
        // The users list is placed here no matter which radio button the layout checks first, so
        // the tabbed mode opens on RoamUsersFragment.
        if (roamUsersFragment == null) {
            roamUsersFragment = new RoamUsersFragment();
        }

        ActivityUtil.replaceFragment_open(RoamActivity.this, R.id.layout_show, roamUsersFragment, false);

    }

}
