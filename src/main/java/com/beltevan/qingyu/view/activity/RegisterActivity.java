/*
 * Runs a two-page phone registration: the first page collects email, phone, password, sex,
 * birthday and region, and the second takes the SMS verification code. Every click from the title
 * bar and both pages lands in onClick. Step 1 validates its fields and posts to api/user/regist,
 * and a success message on RegisterActivityHandler switches to page 2. Entering page 2 requests a
 * code from api/user/getregistcode, and its success starts a 60-second resend countdown.
 * Submitting the code posts to api/user/verifyregist, whose success saves phone and password to
 * preferences and opens login.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.AllViewPagerAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.AddressActivity;
import com.beltevan.qingyu.definewidget.activity.AgreementInfoActivity;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.RadioListDialogUtil;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.ToolDialogRadioListAdapter;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseFinalActivity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";

    private TitelCustom titelCustom;

    private MainApplication mainApplication;

    private ViewPager viewPager;

    /**
     * Page views in pager order, so index 0 is the details page and index 1 is the code page;
     * selectStep and the back button rely on these indices.
     */
    private List<View> views = new ArrayList<View>();

    private EditText edt_email;
    private EditText edit_phoneNum;
    private EditText edit_password;
    private EditText edit_password2;
    private EditText edit_verifycode;
    private TextView btn_getverifycode_repeat;

    private TextView tv_sex;
    private RadioListDialogUtil rd_sex;
    private TextView tv_birthday;
    private TextView tv_address;
    private String tel;
    private String code;
    private String address;
    /**
     * Region ids stay 0 until AddressActivity returns a result, and are sent as they stand in the
     * regist request.
     */
    private int provinceId;
    private int cityId;
    private int districtId;
    
    /**
     * Created in onCreate on the UI thread, so the regist and code-request callbacks reach views
     * through it, and the countdown reposts on it.
     */
    private RegisterActivityHandler handler;

    /**
     * Held so a new code result can cancel a countdown still running before starting another.
     */
    private btn_getverifycode_repeat_Runnable countdownRunnable;

    private TextView text_smscodeprompt;

    private Dialog progressDialog;
    private SharedPreferences user_share;
    private Random random;
    /**
     * Horizontal position of the next captcha character; reset by getBitmap and advanced by
     * randomPadding.
     */
    private int padding_left;
    private int padding_top;
    private int base_padding_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "oncreate");

        setContentView(R.layout.activity_register);
        mainApplication = MainApplication.getInstance();
        handler = new RegisterActivityHandler();

        random = new Random();

        initHeaderBar();
        initWidget();

        // The cast binds before the multiplication, so a text size of 48px gives 48*2/3 = 32. It
        // is set after initWidget, and getBitmap needs it to be at least 2 because randomPadding
        // passes half of it to nextInt, which requires a positive bound.
        base_padding_left= (int) getResources().getDimension(R.dimen.text_16sp)*2/3;
    }

    private void initHeaderBar() {
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);
    }

    private void initWidget() {
        viewPager = (ViewPager) findViewById(R.id.viewpager_register);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated without a parent; the adapter receives the finished views.
        View step1_view = inflater.inflate(R.layout.activity_register_page1, null);
        View step2_view = inflater.inflate(R.layout.activity_register_page2, null);
        initpage1(step1_view);
        initpage2(step2_view);

        views.add(step1_view);
        views.add(step2_view);

        // 设置适配器
        AllViewPagerAdapter adapter = new AllViewPagerAdapter(this, views);
        viewPager.setAdapter(adapter);

        // Starts on the details page and sets the title bar for it.
        selectStep(0);
        
        
        // Consume touches so the pages can't be swiped; steps change only through the buttons
        viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    }

    private void initpage1(View view) {
        edt_email = (EditText) view.findViewById(R.id.edt_email);
        edit_phoneNum = (EditText) view.findViewById(R.id.edit_phoneNum);
        edit_password = (EditText) view.findViewById(R.id.edit_password);
        edit_password2 = (EditText) view.findViewById(R.id.edit_password2);
        tv_sex = (TextView) view.findViewById(R.id.tv_sex);
        tv_birthday = (TextView) view.findViewById(R.id.tv_birthday);
        tv_address = (TextView) view.findViewById(R.id.tv_address);

        TableRow tbr_sex = (TableRow) view.findViewById(R.id.tbr_sex);
        tbr_sex.setOnClickListener(this);
        tbr_sex.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        // Must run after tv_sex is found above, because the sex dialog is built around that view.
        init_tbr_address();

        TableRow tbr_birthday = (TableRow) view.findViewById(R.id.tbr_birthday);
        tbr_birthday.setOnClickListener(this);
        tbr_birthday.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        TableRow tbr_address = (TableRow) view.findViewById(R.id.tbr_address);
        tbr_address.setOnClickListener(this);
        tbr_address.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        
        view.findViewById(R.id.text_agreement).setOnClickListener(this);
        view.findViewById(R.id.text_agreement).setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

    }

    private void initpage2(View view) {
        edit_verifycode = (EditText) view.findViewById(R.id.edit_verifycode);
        view.findViewById(R.id.btn_nextstep2).setOnClickListener(this);
        btn_getverifycode_repeat = (TextView) view.findViewById(R.id.btn_getverifycode_repeat);
        btn_getverifycode_repeat.setOnClickListener(this);
        btn_getverifycode_repeat.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        btn_getverifycode_repeat.setText(getString(R.string.repeat_getverifycode_def));
        text_smscodeprompt = (TextView) view.findViewById(R.id.text_smscodeprompt);
    }

    /**
     * Draws each character of code separately on a white 100dp-wide bitmap as tall as the header
     * dimension, giving every character its own random boldness, skew and spacing.
     */
    public Bitmap getBitmap(String code) {
    	padding_left=0;
        Bitmap bp = Bitmap.createBitmap(SystemUtil.dip2px(this, 100), (int) getResources().getDimension(R.dimen.header), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bp);
        c.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(getResources().getDimension(R.dimen.text_16sp));
        paint.setColor(getResources().getColor(R.color.coral));
        paint.setAntiAlias(true);
        for (int i = 0; i < code.length(); i++) {
            randomTextStyle(paint, random);
            randomPadding();
            // Baseline is half the bitmap height, so each glyph sits in the upper half and may
            // reach the top edge.
            c.drawText(code.charAt(i) + "", padding_left, padding_top, paint);
        }
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return bp;
    }

    /**
     * Fake bold is on half the time; skew is a random value in (-1, 1), since nextFloat gives [0,
     * 1) and a second coin flip picks its sign.
     */
    private void randomTextStyle(Paint paint, Random random) {
        boolean b = random.nextBoolean();
        paint.setFakeBoldText(b);
        float f = random.nextFloat();
        f = random.nextBoolean() ? f : -f;
        paint.setTextSkewX(f);
    }

    private void randomPadding() {

        // With base_padding_left 32, each character starts 32 to 47 pixels after the previous one,
        // so four characters end between 128 and 188 pixels in.
        padding_left += base_padding_left + random.nextInt(base_padding_left / 2);
        padding_top = (int) getResources().getDimension(R.dimen.header) / 2;
    }

    @SuppressWarnings("unchecked")
    private void init_tbr_address() {

        // Builds the two sex options, id 0 and id 1, which method_step1 later sends as the sex
        // value; the dialog starts at index 0.
        ArrayList<ToolDialogRadioListAdapter.Param> lstData = new ArrayList<ToolDialogRadioListAdapter.Param>();
        ToolDialogRadioListAdapter.Param param = new ToolDialogRadioListAdapter.Param();
        param.setId(0);
        param.setStr(getString(R.string.app_men));
        param.setTitle(getString(R.string.app_men));
        lstData.add(param);

        ToolDialogRadioListAdapter.Param param1 = new ToolDialogRadioListAdapter.Param();
        param1.setId(1);
        param1.setStr(getString(R.string.app_women));
        param1.setTitle(getString(R.string.app_women));
        lstData.add(param1);

        rd_sex = new RadioListDialogUtil(this, tv_sex, lstData, 0);
    }

    private void selectStep(int index) {
        switch (index) {
        case 0:
            viewPager.setCurrentItem(index);
            titelCustom.tv_title_tv.setText(getString(R.string.registher));
            titelCustom.tv_title_right.setText(R.string.next_step);
            // Page 1 hides this button, so returning to page 0 must show it again and reattach the
            // listener.
            if(titelCustom.tv_title_right.getVisibility()!=View.VISIBLE ) {
                titelCustom.tv_title_right.setVisibility(View.VISIBLE);
            }
            titelCustom.tv_title_right.setOnClickListener(this);
            break;
        case 1:
            viewPager.setCurrentItem(index);
            titelCustom.tv_title_tv.setText(getString(R.string.verifycode_phone));
            // Hiding the button on page 2 keeps the regist request from being sent again while the
            // user is entering the code.
            if(titelCustom.tv_title_right.getVisibility()!=View.GONE) {
                titelCustom.tv_title_right.setVisibility(View.GONE);
            }
            String promptFormat = getResources().getString(R.string.verifycode_prompt);
            // The prompt is filled from the email field.
            String email = String.format(promptFormat, edt_email.getText().toString().trim());
            text_smscodeprompt.setText(email);
            // Every entry to page 2 requests a fresh code, including a repeat registration after
            // going back.
            getUser_getregistcode();
            break;
        default:
            break;
        }
    }
    
    /**
     * Checks are nested so each step runs only if the previous one passed, and the first failure
     * stops the chain.
     */
    private boolean checkALL_step1() {
    	boolean isOk=false;
    	if(!Validator.checkIsNull(this, edit_phoneNum, "手机号")){
    		 // The pattern accepts a landline with a leading 0 area code followed by a space or
    		 // dash, or wrapped in parentheses, then 6 to 8 digits. It also accepts a bare 6 to 8
    		 // digit number starting 1 to 9, or 11 digits starting 1 to 9, such as 13812345678.
    		 if(Validator.checkIsCorrect(this,edit_phoneNum,  "^(?:0[0-9]{2,3}[-\\s]{1}|\\(0[0-9]{2,4}\\))[0-9]{6,8}|^[1-9]{1}[0-9]{5,7}|^[1-9]{1}[0-9]{10}$",getString(R.string.phonenum2))){
    			 // This single-argument overload is true when the email is empty, and that case
    			 // shows a toast here.
    			 if(Validator.checkIsNull(edt_email)){
    				 new ToastView(this).initToast(getString(R.string.app_email_binding_select), 0);
    			 }else{
    				 isOk=true;
    			 }
    		 }
    	}
    	return isOk;
    }

    private void method_step1() {
        String phoneNum = edit_phoneNum.getText().toString().trim();
        String password=Validator.checkIsNull_getText(this, edit_password, "设置密码");
        // An empty result from checkIsNull_getText means the field was blank, so the step stops.
        if("".equals(password)){
        	return;
        }
        String password2=Validator.checkIsNull_getText(this, edit_password2, "重复密码");
        if("".equals(password2))	{
        	return;
        }
        if(!password.equals(password2)){
        	new ToastView(this).initToast("两次输入密码不一致", 0);
        	return;
        }

        // -1 marks no selection, and the step stops on it; otherwise it becomes the chosen
        // option's id, 0 or 1.
        int sex = -1;
        if (rd_sex != null && rd_sex.lstData.get(rd_sex.currentIndex) != null) {
            sex = rd_sex.lstData.get(rd_sex.currentIndex).getId();
        }else{
        	new ToastView(this).initToast("请选择性别", 0);
        }
        if (sex==-1) {
			return;
		}
        String birthday =Validator.checkIsNull_getText(this, tv_birthday, "出生日期");
        if("".equals(birthday)){
        	return;
        }
        String address=Validator.checkIsNull_getText(this, tv_address, "所在地");
        if("".equals(address)){
        	return;
        }

        // The email is read again here, since checkALL_step1 only confirmed it is non-empty.
        RequestParams params = new RequestParams();
        params.put("email", edt_email.getText().toString().trim());
        params.put("phone", phoneNum);
        params.put("password", password);
        params.put("sex", sex);
        params.put("birthday", birthday);
        params.put("provinceid", provinceId);
        params.put("cityid", cityId);
        params.put("districtid", districtId);

        // The response handler is passed as a class; its callbacks post USER_REGIST_SUCCESS, which
        // moves the pager to page 2.
        APIUtil.request(this, 2, "api/user/regist", params, User_regist_HttpResponseHandler1.class);
    }
    /**
     * Sends the phone from page 1 with the typed code; the phone field is still filled because
     * page 1 is never cleared.
     */
    private void method_step2() {
        String phoneNum = edit_phoneNum.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("phone", phoneNum);
        params.put("code", edit_verifycode.getText().toString().trim());

        APIUtil.request(this, 2, "api/user/verifyregist", params, User_verifyregist_HttpResponseHandler1.class);
    }

    private void getUser_getregistcode() {
        String phoneNum = edit_phoneNum.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("phone", phoneNum);
        params.put("email", edt_email.getText().toString().trim());

        APIUtil.request(this, 2, "api/user/getregistcode", params, User_getregistcode_HttpResponseHandler1.class);
    }

    public class User_regist_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler {
        public User_regist_HttpResponseHandler1() {
            super();
            init();
        }

        private void init() {
        	// progressDialogFragment is not assigned in this class, so whatever the base activity
        	// holds is passed on.
        	setProgressDialogFragment(progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
		    		mainApplication.logUtil.d("resultInfo:" + resultInfo);
					// The ResultInfo form advances only when the status code is 0; the
					// plain-string form below advances on any success call.
					if(resultInfo!=null&&resultInfo.getStatus()!=null&&resultInfo.getStatus().getCode()==0){
		    			handler.sendEmptyMessage(RegisterActivityHandler.USER_REGIST_SUCCESS);
					}
					return false;
				}

            	@Override
				public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    handler.sendEmptyMessage(RegisterActivityHandler.USER_REGIST_SUCCESS);
                    return false;
                }
            });
        }
    }

    public class User_getregistcode_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler {
        public User_getregistcode_HttpResponseHandler1(Looper lopper) {
            super(lopper);
            init();
        }

        private void init() {
        	setProgressDialogFragment(progressDialogFragment);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Without a code key no message is sent, so the countdown never starts and
                        // the resend button stays clickable.
                        if(jsonObject.has("code")){
                            String code=StringUtil.nullToEmpty(jsonObject.getString("code"));
                            Message msg= new Message();
                            msg.what=RegisterActivityHandler.USER_GETREGISTCODE_SUCCESS;
                            // The code is kept on the activity and also sent in msg.obj, though
                            // the handler does not read msg.obj.
                            RegisterActivity.this.code=code;
                            msg.obj=code;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
        }
    }

    public class User_verifyregist_HttpResponseHandler1 extends BaseAsyncHttpResponseHandler {
        public User_verifyregist_HttpResponseHandler1(Looper lopper) {
            super(lopper);
            init();
        }

        private void init() {
        	setProgressDialogFragment(progressDialogFragment);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    // Uses a local preferences instance under the user_share name; the field of
                    // that name is not assigned here.
                    SharedPreferences user_share=getSharedPreferences("user_share", Context.MODE_PRIVATE);
                    HelperUtil.saveUserInfo(user_share, edit_phoneNum.getText().toString().trim(), edit_password.getText().toString().trim(),null);
                    // The activity finishes before the login screen is started, so back from login
                    // does not return here.
                    finish();
                    HelperUtil. startLoginActivity(RegisterActivity.this);
                    return false;
                }
            });
        }
    }

    /**
     * Only codes 4 and 5 are acted on; other what values fall to the default branch.
     */
    private class RegisterActivityHandler extends Handler {

        public static final int INIT_PROVINCE = 1;
        public static final int INIT_CITY = 2;
        public static final int INIT_DISTRICT = 3;
        public static final int USER_REGIST_SUCCESS = 4;
        public static final int USER_GETREGISTCODE_SUCCESS = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
            case USER_REGIST_SUCCESS:
                selectStep(1);
                break;
            case USER_GETREGISTCODE_SUCCESS:
                // Disable resending until the countdown ends
                btn_getverifycode_repeat.setOnClickListener(null);
                // Cancelling first means a second code result never leaves two countdowns ticking
                // the same button.
                handler.removeCallbacks(countdownRunnable);
                countdownRunnable = new btn_getverifycode_repeat_Runnable();
                // The first tick runs one second later, showing 59.
                handler.postDelayed(countdownRunnable, 1000);
                break;
            default:
                break;
            }
        }
    }

    private class btn_getverifycode_repeat_Runnable implements Runnable {
        /**
         * Counts down from 60: ticks at 1 s through 60 s show 59 down to 0, and at 0 the button is
         * restored instead of reposted.
         */
        private int showNum = 60;

        @Override
        public void run() {
            // Leaving page 2 stops the countdown without restoring the listener; the button
            // becomes clickable again only after a later code result starts a new countdown that
            // runs to its end.
            if (viewPager.getCurrentItem() != 1) {
                return;
            }
            showNum--;
            String countdownFormat = getResources().getString(R.string.repeat_getverifycode);
            String countdownText = String.format(countdownFormat, showNum);
            btn_getverifycode_repeat.setText(countdownText);
            if (showNum > 0) {
                handler.postDelayed(this, 1000);
            } else {
                btn_getverifycode_repeat.setOnClickListener(RegisterActivity.this);
                btn_getverifycode_repeat.setText(R.string.repeat_getverifycode_def);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case AddressActivity.requestCode:
            if (resultCode == RESULT_OK) {
                // A missing extra becomes -1. The ids are stored even when the address text is
                // empty, and the label then keeps its previous text.
                provinceId = data.getIntExtra("provinceId", -1);
                cityId = data.getIntExtra("cityId", -1);
                districtId = data.getIntExtra("districtId", -1);
                address = data.getStringExtra("address");
                if (address != null && !"".equals(address)) {
                    tv_address.setText(address);
                }
            }
            break;
        default:
            break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_getverifycode_repeat:
            getUser_getregistcode();
            break;
        case R.id.tbr_address:
            // The result comes back through onActivityResult under AddressActivity.requestCode.
            mainApplication.startActivityForResult(this, AddressActivity.class, 4, AddressActivity.requestCode, null);
            break;
        case R.id.text_agreement:
            Bundle bundle=new Bundle();
            bundle.putString("data", getString(R.string.app_agreement));
            bundle.putString("titel", getString(R.string.register_xieyi));
            mainApplication.startActivity(this, AgreementInfoActivity.class, -1, false, bundle);
            break;
        case R.id.tbr_sex:
            if (rd_sex != null && !rd_sex.isShowing()) {
                rd_sex.show();
            }
            break;
        case R.id.tbr_birthday:
            Date currentDate=new Date();
            // The picker is seeded with today's date, and the chosen date comes back as a String
            // in msg.obj, with null shown as empty.
            DialogUtil.showDatePickerDialog(currentDate,this,new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case DialogUtil.WHAT_DATE:
                        String time= StringUtil.nullToEmpty((String) msg.obj);
                        tv_birthday.setText(time);
                    // WHAT_DATE falls through into default, which only breaks.
                    default:
                        break;
                    }
                }
            });
            break;
        case R.id.btn_nextstep2:
        	// The code must be non-empty before verification is sent; nothing else about it is
        	// checked here.
        	if(!Validator.checkIsNull(this,edit_verifycode, getString(R.string.verifycode))){
        		method_step2();
        	}
            break;
        case R.id.img_title_left:
            // On page 0 back closes the activity. On page 1 it returns to page 0 with every field
            // still filled.
            switch (viewPager.getCurrentItem()) {
            case 0:
                mainApplication.finishActivity(this, 3, 0, null);
                break;
            case 1:
                selectStep(viewPager.getCurrentItem() - 1);
                break;
            default:
                break;
            }
            break;
        case R.id.tv_title_right:
        	// The step 1 checks run first, and only their success leads to the password, sex,
        	// birthday and address checks in method_step1.
        	if(checkALL_step1()){
                method_step1();
        	}
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // A null token clears every queued message and callback, including the countdown runnable
        // and any success messages still pending, so none of them runs after the views are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Logger.i(TAG, "onDestory");
    }
}
