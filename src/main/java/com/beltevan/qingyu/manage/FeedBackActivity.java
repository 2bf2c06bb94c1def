/*
 * Collects a feedback text of at most 160 characters and sends it to the server. A TextWatcher
 * keeps the live count under the box and undoes any change that pushes the text past the limit.
 * The submit button hides the keyboard, rejects blank text and posts the trimmed text with the
 * user's ucode; on status code 0 the response handler shows a success toast and closes the screen.
 * Leaving through back or the title arrow asks for confirmation whenever the box holds any text.
 */
package com.beltevan.qingyu.manage;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.loopj.android.http.RequestParams;

public class FeedBackActivity extends BaseFinalActivity implements View.OnClickListener {
    private static final String TAG = "FeedBackActivity";
    private TitelCustom titelCustom;
    private EditText contentEdit;
    /**
     * Shared by the watcher, the submit path and the leave path; each refreshes it from the box
     * before using it.
     */
    private String content;
    private TextView totalinputNum;// 显示总的字符数目
    private ToastView toastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "Oncreate");
        setContentView(R.layout.activity_my_feedback);
        toastView = new ToastView(this);
        initView();
    }

    private void initView() {
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        contentEdit = (EditText) findViewById(R.id.feedbackContent);
        contentEdit.addTextChangedListener(watcher);
        totalinputNum = (TextView) findViewById(R.id.current_charnum);
        // The counter starts at 0 and is then kept current by the watcher.
        totalinputNum.setText(String.format(getString(R.string.maxinputchar), 0));
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    TextWatcher watcher = new TextWatcher() {
        // Holds the text as it was before the current edit, so afterTextChanged can put it back.
        String beforString;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The toast fires only when the text is already over 160 before a change. That happens
            // during the restoring setText below, because setText runs this watcher again.
            beforString = contentEdit.getText().toString();
            if (beforString.length() > 160) {
                toastView.initToast(R.string.outofline, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            content = contentEdit.getText().toString();
            int totalnum = content.length();
            // With 158 characters, pasting 5 gives 163, so the old 158 are restored and the
            // counter stays at 158. That setText passes 163 to beforeTextChanged, which shows the
            // toast, and then 158 to this method. At exactly 160 the counter is still updated.
            if (totalnum > 160) {
                contentEdit.setText(beforString);
            } else {
                totalinputNum.setText(String.format(getString(R.string.maxinputchar), totalnum));
            }
        }
    };

    /**
     * 提交反馈到服务器
     */
    private void method_submitFeedback(String content) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("content", content);
        // The response handler class shares its name with the about screen's, but it belongs to
        // this activity and handles the feedback reply.
        APIUtil.request(this, 2, "api/action/systemreturn", params,
                Action_appversion_HttpResponseHandler.class);
    }

    /**
     * 接收服务返回值的处理类
     */
    public class Action_appversion_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        public Action_appversion_HttpResponseHandler() {
            init();
        }

        private void init() {
            // Uses the activity's progress dialog fragment and asks for all data, matching the
            // ResultInfo form of the callback, whose status it checks.
            setProgressDialogFragment(FeedBackActivity.this.progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    try {
                        if (resultInfo != null && resultInfo.getStatus() != null) {
                            // Only status code 0 counts as success and closes the screen. Other
                            // codes or a missing status keep the text in place for another try.
                            if (resultInfo.getStatus().getCode() == 0) {
                                Toast toast =
                                        Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_suc),
                                                Toast.LENGTH_SHORT);
                                toast.show();
                                FeedBackActivity.this.finish();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // 放弃提交舍，提示
        Logger.i(TAG, "back been pressed");
        prometToGiveupSubmitinfo();
    }

    /**
     * 通知用户是否放弃填写
     */
    public void prometToGiveupSubmitinfo() {
        // Any text, even only spaces, brings up the confirm dialog, and button 2 of that dialog
        // closes the screen. Only an empty box closes at once.
        if (contentEdit.getText() != null) {
            content = contentEdit.getText().toString();
            if (content != null && !content.equals("")) {
                new DialogUtil(FeedBackActivity.this).commonDialog2(2, getString(R.string.prompt),
                        getString(R.string.cancel), getString(R.string.sure), null, getString(R.string.isgiveup),
                        new DialogUtil.DialogCallBack() {

                            @Override
                            public void resulthandlerI(int button) {
                                switch (button) {
                                    case 2:
                                        finish();
                                        break;
                                }
                            }
                        });
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                prometToGiveupSubmitinfo();
                break;
            case R.id.btn_submit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the text is checked, so it goes away even when the
                // input is rejected.
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                if (contentEdit.getText() != null) {
                    // The trimmed text is what gets checked and sent; a box holding only spaces
                    // shows the input warning and sends nothing.
                    content = contentEdit.getText().toString().trim();
                    if (content.equals("")) {
                        toastView.initToast(R.string.inputwarn, Toast.LENGTH_SHORT);
                    } else {
                        method_submitFeedback(content);
                    }
                }

                break;
        }
    }
}
