/*
 * Lets the user pick a top-level class and then a subcategory from two wheel dialogs, and returns
 * both chosen labels to the caller. onCreate builds the views and the first dialog from the hy
 * string array. Confirming that dialog clears the subcategory text and rebuilds the second dialog
 * from the array keyed by the chosen id. The title bar's right button returns both texts as extras
 * with RESULT_OK, while back or the left button finish with RESULT_CANCELED and no data. Until a
 * top-level choice with a known id is confirmed, the subcategory dialog is null and its row does
 * nothing.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.CustomProgressDialog;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.Dialog_Wheel_one;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * 类名称：HYselectActivity
 */
public class HYselectActivity extends Activity implements View.OnClickListener {
    private MainApplication mainApplication;
    private TitelCustom titelCustom;

    private TableRow tbr_hy, tbr_category;
    private TextView tv_hy, tv_category;
    private Dialog_Wheel_one dialog_Wheel_one_hy, dialog_Wheel_one_category;

    private CustomProgressDialog customProgressDialog;

    /**
     * Extra keys under which setResultOK returns the two selected labels.
     */
    public static final String HY = "hy";
    public static final String CATEGORY = "category";

    public static final int requestCode = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hy_select);

        mainApplication = MainApplication.getInstance();

        customProgressDialog = new CustomProgressDialog(this);

        initUI();

    }

    private void initUI() {
        titelCustom = (TitelCustom)findViewById(R.id.titelCustom);

        tbr_hy = (TableRow)findViewById(R.id.tbr_hy);
        tbr_category = (TableRow)findViewById(R.id.tbr_category);

        tv_hy = (TextView)findViewById(R.id.tv_hy);
        tv_category = (TextView)findViewById(R.id.tv_category);

        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);

        // Each row gets a transparency touch effect from ViewUtil as well as the shared click
        // listener.
        tbr_hy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hy.setOnClickListener(this);
        tbr_category.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_category.setOnClickListener(this);

        // Only the top-level dialog is built here; the subcategory dialog waits for a confirmed
        // choice.
        initDialog_Wheel_one_hy();
    }

    /**
     * 初始化大分类dialog_Wheel_one
     */
    private void initDialog_Wheel_one_hy() {
        String[] hy = getResources().getStringArray(R.array.hy);
        ArrayList<HashMap<String, String>> lstData1 = new ArrayList<>();
        // Index 0 of the array is skipped and each later entry gets its own index as id, so a
        // 7-entry array yields ids "1" to "6" with titles hy[1] to hy[6].
        for (int i = 1; i < hy.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", "" + i);
            map.put("title", hy[i]);
            lstData1.add(map);
        }
        dialog_Wheel_one_hy = new Dialog_Wheel_one(this, tv_hy, lstData1);
        dialog_Wheel_one_hy.setOnClick_Callback(new Dialog_Wheel_one.OnClick_Callback() {
            @Override
            public boolean onClick_sure() {
                String str_hy_id = dialog_Wheel_one_hy.str_id;
                // Clearing the old subcategory text keeps a label from the previous class from
                // being returned together with the new one.
                tv_category.setText("");
                initDialog_Wheel_one_category(str_hy_id);
                return false;
            }

            @Override
            public boolean onClick_cancel() {
                return false;
            }
        });
    }

    /**
     * 初始化小分类dialog_Wheel_one
     *
     * @param type 大分类id
     */
    private void initDialog_Wheel_one_category(String type) {
        String[] classifys = null;
        // Ids "1" to "6" each pick their own string array; "0" or any other value leaves classifys
        // null, so no new dialog is built and any earlier one stays in place.
        switch (type) {
            case "0":
                break;
            case "1":
                classifys = getResources().getStringArray(R.array.foot_classify);
                break;
            case "2":
                classifys = getResources().getStringArray(R.array.gropshop_classify);
                break;
            case "3":
                classifys = getResources().getStringArray(R.array.relaxation_classify);
                break;
            case "4":
                classifys = getResources().getStringArray(R.array.shopping_classify);
                break;
            case "5":
                classifys = getResources().getStringArray(R.array.life_classify);
                break;
            case "6":
                classifys = getResources().getStringArray(R.array.working_classify);
                break;
        }

        if (classifys != null) {
            ArrayList<HashMap<String, String>> lstData1 = new ArrayList<>();
            // Same mapping as the top-level list: entry 0 is skipped and ids start at "1".
            for (int i = 1; i < classifys.length; i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", "" + i);
                map.put("title", classifys[i]);
                lstData1.add(map);
            }
            dialog_Wheel_one_category = new Dialog_Wheel_one(this, tv_category, lstData1);
        }
    }

    private void setResultOK() {
        String str_hy = tv_hy.getText().toString().trim();
        String str_category = tv_category.getText().toString().trim();

        // Both labels must be non-blank after trimming; otherwise a centred toast is shown and the
        // screen stays open.
        if (TextUtils.isEmpty(str_hy) || TextUtils.isEmpty(str_category)) {
            Toast toast = Toast.makeText(MainApplication.getInstance().getApplicationContext(), MainApplication.getInstance().getString(R.string.app_select_hy), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The extras go onto the launching intent when there is one, so the result also
            // carries whatever extras the caller started this screen with.
            Intent intent = getIntent();
            if(intent == null) {
                intent = new Intent();
            }
            intent.putExtra(HYselectActivity.HY, str_hy);
            intent.putExtra(HYselectActivity.CATEGORY, str_category);
            mainApplication.finishActivity(this, 3, Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        mainApplication.finishActivity(this, 3, Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, 3, Activity.RESULT_CANCELED, null);
                break;
            case R.id.tv_title_right:
                setResultOK();
                break;
            case R.id.tbr_hy:
                // The isShowing check keeps a repeated tap from showing a dialog that is already
                // open.
                if (dialog_Wheel_one_hy != null && !dialog_Wheel_one_hy.isShowing())
                    dialog_Wheel_one_hy.show();
                break;
            case R.id.tbr_category:
                // Stays null until a top-level choice with a known id has been confirmed, so taps
                // on this row do nothing before that.
                if (dialog_Wheel_one_category != null && !dialog_Wheel_one_category.isShowing())
                    dialog_Wheel_one_category.show();
                break;
            default:
                break;
        }
    }
}
