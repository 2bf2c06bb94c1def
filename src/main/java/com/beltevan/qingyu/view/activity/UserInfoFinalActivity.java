/*
 * Shows another user's profile, keyed by a uid and an optional UserInfo passed in the launch
 * extras. It draws the passed copy at once, then refreshes it with two server requests, one for
 * the profile and one for the photo list. Each getData_ method sends the current user's ucode and
 * the target's parameters through APIUtil.request together with a response handler class. Those
 * handlers update the shared userInfo and imgs fields and post messages to RootHandler, which
 * re-runs updateUI or rebuilds the menu. Switches send status requests when toggled, and the
 * title's right button opens a menu of actions that either prompt for text in one shared input
 * dialog or send a request directly.
 */
package com.beltevan.qingyu.view.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.CommParam;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so that the title buttons, the photo row, the shop row and the three
 * action labels all dispatch through onClick by view id.
 */
public class UserInfoFinalActivity extends BaseFinalActivity implements View.OnClickListener {

	ImageView img_icon, img_photo1, img_photo2, img_photo3;
	/**
	 * Bound in initUI and filled from userInfo in updateUI; tv_jl receives the formatted distance,
	 * and tv_msg, tv_attention and tv_inform are action labels handled in onClick.
	 */
	TextView tv_name, tv_age, tv_jl, tv_conten, tv_qyh, tv_address, tv_ah,
			tv_gqzt, tv_zhiye, tv_sy, tv_cmd, tv_msg, tv_attention, tv_inform;

	/**
	 * sb1 and sb2 send friendstatus requests with type 1 and type 2; sb3 sends chatsee status
	 * requests and its row is shown only when the current user has is_vip == 1.
	 */
	private SwitchButton sb1, sb2, sb3;

	/**
	 * Dividers whose visibility follows a row: v_sb31 and v_sb32 follow tbr_sb3, and v_sy follows
	 * tbr_sy.
	 */
	private View v_sb31, v_sb32, v_sy;

	private ViewGroup lyt_msg, lyt_attention, lyt_inform, tbr_photo, tbr_sb3,
			tbr_sy;

	private TitelCustom titelCustom;

	/**
	 * A single input dialog shared by the mark, report, add-friend and attention actions; each
	 * opener overwrites strTitle and the callback before show, so whatever opened it last decides
	 * what OK does.
	 */
	private EditTextDialogFragment editTextDialogFragment;
	/**
	 * Replaced on every updateUI pass through initUI_FiltrationDialogFragment, so the menu entries
	 * follow the latest userInfo; the adapter's lstData is read back in the item callback.
	 */
	private FiltrationDialogFragment filtrationDialogFragment;
	private FiltrationListViewAdapter filtrationListViewAdapter;

	/**
	 * The head_default drawable serves as the loading, empty-URI and failure image; the view is
	 * reset before each load and results are cached in memory and on disk. Used for both the
	 * avatar and the photo slots.
	 */
	private DisplayImageOptions options1;

	public final static String UID = "uid";
	/**
	 * -1 marks "no uid in the extras"; every menu and dialog action checks uid != -1 before it
	 * acts.
	 */
	private long uid = -1;

	/**
	 * Created in onCreate, so a plain Handler() binds to the main looper; response callbacks post
	 * to it so that view updates run on the UI thread.
	 */
	private RootHandler handler;

	/**
	 * May be null when the extras carry no UserInfo, and is replaced as a whole when the profile
	 * response arrives; most UI paths test it for null first.
	 */
	private UserInfo userInfo;
	/**
	 * Grows by appending each non-empty photo-list response, and the whole list is handed to
	 * ImgsShowActivity when the photo row is tapped.
	 */
	private ArrayList<Img> imgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);

		// The null checks keep any handler or list that already exists on this instance instead of
		// replacing it.
		if (handler == null) {
			handler = new RootHandler();
		}

		if (imgs == null) {
			imgs = new ArrayList<Img>();
		}

		options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();

		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// getLong falls back to -1 when the key is missing. The UserInfo is looked up
				// under its class name and stays null if it is absent.
				uid = bundle.getLong(UID, -1);
				userInfo = (UserInfo) bundle
						.getSerializable(UserInfo.class.getName());
			}
		}

		// initUI must run before updateUI, which dereferences the bound views; calling updateUI
		// right away shows the copy from the extras before either request answers.
		initUI();
		updateUI();

		// Both requests go out with the uid read above, and their handlers later overwrite
		// userInfo and extend imgs.
		getData_userinfo_info(uid);
		getData_photo_lists(uid);
	}

	/**
	 * Copies userInfo into the views when it is set. It then refreshes the photo slots and
	 * rebuilds the menu in every case, even with a null userInfo. Called from onCreate and from
	 * RootHandler on UPDATE_UI and Darker_add_SUCCESS.
	 */
	private void updateUI() {
		if (userInfo != null) {

			// An is_darker value of 1 hides the whole ll_functionarea block, and any other value
			// shows it.
			if (userInfo.getIs_darker() == 1) {
				findViewById(R.id.ll_functionarea).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ll_functionarea).setVisibility(View.VISIBLE);
			}

			// A non-empty head path is appended to the fixed media host prefix and loaded with
			// options1; otherwise the image is cleared directly, so the empty-URI placeholder is
			// not used on this branch.
			if (userInfo.getHead() != null && !userInfo.getHead().equals("")) {
				BitmapUtil.displayNetImage(
						"http://media-host.example/" + userInfo.getHead(),
						options1, img_icon, mainApplication.setings.getNetType(), true,
						null);
			} else {
				img_icon.setImageBitmap(null);
			}

			String showName = StringUtil
					.nullToEmpty(userInfo.getName());

			// A non-empty mark is added in parentheses: name "Ann" with mark "A" shows "Ann(A)",
			// and an empty mark shows just "Ann".
			if (userInfo != null
					&& !StringUtil.nullToEmpty(userInfo.getMark()).equals(
							"")) {
				showName = String.format("%1$s(%2$s)", showName,
						StringUtil.nullToEmpty(userInfo.getMark()));
			}
			tv_name.setText(showName);
			tv_conten.setText(StringUtil.nullToEmpty(userInfo.getSign()));

			// The distance is divided by 1000 and printed with two decimals plus "km", so 1234
			// shows "1.23km". String.format uses the default locale, so the decimal separator can
			// differ. A zero distance clears the text.
			if (userInfo.getDistance() != 0) {
				tv_jl.setText(String.format("%.2f",
						userInfo.getDistance() / 1000.0f)
						+ "km");
			} else {
				tv_jl.setText("");
			}

			// Sex 0 and 1 pick the icon and background for the age badge; any other value leaves
			// whatever drawables the badge already had.
			switch (userInfo.getSex()) {
			case 0:
				tv_age.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.sex_boy, 0, 0, 0);
				tv_age.setBackgroundResource(R.drawable.gb_user_age_boy);
				break;
			case 1:
				tv_age.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.sex_girl, 0, 0, 0);
				tv_age.setBackgroundResource(R.drawable.gb_user_age_girl);
				break;

			default:
				break;
			}

			// When the birthday is null or empty the age text is left untouched. A negative result
			// from DateFormat.getAge clears it.
			if (userInfo.getBirthday() != null
					&& !userInfo.getBirthday().equals("")) {
				int age = DateFormat.getAge(userInfo.getBirthday());
				if (age >= 0) {
					tv_age.setText("" + age);
				} else {
					tv_age.setText("");
				}
			}

			tv_qyh.setText(StringUtil.nullToEmpty(userInfo.getLovelang()));
			// Always yields three parts joined by "-", so a user with no location at all shows
			// "--".
			tv_address.setText(StringUtil.nullToEmpty(userInfo
					.getProvincename())
					+ "-"
					+ StringUtil.nullToEmpty(userInfo.getCityname())
					+ "-"
					+ StringUtil.nullToEmpty(userInfo.getDistrictname()));

			tv_ah.setText(StringUtil.nullToEmpty(userInfo.getInterest()));
			String[] arrEmotional = getResources().getStringArray(
					R.array.emotional);
			// The emotional field is a string matched against each array index as text, so "2"
			// selects arrEmotional[2]; with no match tv_gqzt keeps its previous text.
			for (int i = 0; i < arrEmotional.length; i++) {
				if (String.valueOf(i).equals(userInfo.getEmotional())) {
					tv_gqzt.setText(arrEmotional[i]);
				}
			}
			tv_zhiye.setText(StringUtil.nullToEmpty(userInfo
					.getOccupation()));
			tv_cmd.setText(StringUtil.nullToEmpty(userInfo
					.getOffenwhere()));

			tv_sy.setText(StringUtil.nullToEmpty(userInfo.getBussiness()));

			// Detach listeners while restoring the switch states so no requests are sent
			sb1.setOnCheckedChangeListener(null);
			sb2.setOnCheckedChangeListener(null);
			sb1.setChecked(userInfo.getNoseefriend() == 1);
			sb2.setChecked(userInfo.getShieldmyfrend() == 1);

			// Off-to-on sends friendstatus/status and on-to-off sends friendstatus/delete, with
			// type 1 here and type 2 for sb2, matching the listeners first set in initUI.
			sb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mainApplication.logUtil.d("isChecked:" + isChecked);
					if (isChecked) {
						getData_friendstatus_status(uid, 1);
					} else {
						getData_friendstatus_delete(uid, 1);
					}
				}
			});

			sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mainApplication.logUtil.d("isChecked:" + isChecked);
					if (isChecked) {
						getData_friendstatus_status(uid, 2);
					} else {
						getData_friendstatus_delete(uid, 2);
					}
				}
			});

			// The test uses the logged-in user's is_vip, not the viewed user's. The listener is
			// detached while quietly is restored for the same reason as sb1 and sb2 above.
			if (mainApplication.getUserInfo().getIs_vip() == 1) {
				sb3.setOnCheckedChangeListener(null);
				sb3.setChecked(userInfo.getQuietly() == 1);

				sb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mainApplication.logUtil.d("isChecked:" + isChecked);
						if (isChecked) {
							getData_chatsee_status(uid, 1);
						} else {
							getData_chatsee_status(uid, 0);
						}
					}
				});

				v_sb31.setVisibility(View.VISIBLE);
				v_sb32.setVisibility(View.VISIBLE);
				tbr_sb3.setVisibility(View.VISIBLE);
			} else {
				v_sb31.setVisibility(View.GONE);
				v_sb32.setVisibility(View.GONE);
				tbr_sb3.setVisibility(View.GONE);
			}

			// A type value of 110 shows the tbr_sy row and its divider, and any other value hides
			// them. Tapping that row opens ShopInfoFinalActivity in onClick.
			if (userInfo.getType() == 110) {
				tbr_sy.setVisibility(View.VISIBLE);
				v_sy.setVisibility(View.VISIBLE);
			} else {
				tbr_sy.setVisibility(View.GONE);
				v_sy.setVisibility(View.GONE);
			}
		}

		// Sits outside the null check so the photo slots and the menu are refreshed even before
		// any profile is known.
		updateUI_img_photo();
		initUI_FiltrationDialogFragment();
	}

	/**
	 * Fills the slots from the right. One image goes to img_photo3; two go to img_photo2 and
	 * img_photo3; three or more put indices 0, 1 and 2 into img_photo1 to img_photo3. With five
	 * images, indices 3 and 4 are not shown here. Unused slots are cleared.
	 */
	private void updateUI_img_photo() {
		switch (imgs.size()) {
		case 0:
			img_photo1.setImageBitmap(null);
			img_photo2.setImageBitmap(null);
			img_photo3.setImageBitmap(null);
			break;
		case 1:
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(0).getPhoto(),
					options1, img_photo3, mainApplication.setings.getNetType(), true,
					null);
			img_photo2.setImageBitmap(null);
			img_photo1.setImageBitmap(null);
			break;

		case 2:
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(0).getPhoto(),
					options1, img_photo2, mainApplication.setings.getNetType(), true,
					null);
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(1).getPhoto(),
					options1, img_photo3, mainApplication.setings.getNetType(), true,
					null);
			img_photo1.setImageBitmap(null);
			break;

		default:
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(0).getPhoto(),
					options1, img_photo1, mainApplication.setings.getNetType(), true,
					null);
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(1).getPhoto(),
					options1, img_photo2, mainApplication.setings.getNetType(), true,
					null);
			BitmapUtil.displayNetImage(
					"http://media-host.example/" + imgs.get(2).getPhoto(),
					options1, img_photo3, mainApplication.setings.getNetType(), true,
					null);
			break;
		}
	}

	/**
	 * Every getData_ method follows the same shape: the current user's ucode, the target's
	 * parameters, the endpoint path and a response handler class passed to APIUtil.request. The
	 * result arrives in Userinfo_info_HttpResponseHandler.
	 */
	private void getData_userinfo_info(long uid) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/userinfo/info",
				requestParams, Userinfo_info_HttpResponseHandler.class);
	}

	private void getData_photo_lists(long uid) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/photo/lists",
				requestParams, Photo_lists_HttpResponseHandler.class);
	}

	/**
	 * Used by the menu's report entry and by tv_inform; the server's message is toasted by
	 * ShowMsg_HttpResponseHandler.
	 */
	private void getData_report_somebody(long uid, String contents) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		requestParams.put("contents", contents);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/report/somebody",
				requestParams, ShowMsg_HttpResponseHandler.class);
	}

	/**
	 * Sends the entered text addressed to this uid with the fixed values 3 for cm_obj_type and 10
	 * for cm_msg_type.
	 */
	private void getData_chatsendtext_attention(long uid, String contents) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("cm_obj_id", uid);
		requestParams.put("cm_obj_type", 3);
		requestParams.put("cm_msg_type", 10);
		requestParams.put("text", contents);
		APIUtil.request(UserInfoFinalActivity.this, 2,
				"api/chatsendtext/attention", requestParams,
				ShowMsg_HttpResponseHandler.class);
	}

	/**
	 * type is 1 from sb1 and 2 from sb2; the response handler then copies both switch states into
	 * userInfo.
	 */
	private void getData_friendstatus_status(long uid, int type) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		requestParams.put("type", type);
		APIUtil.request(UserInfoFinalActivity.this, 2,
				"api/friendstatus/status", requestParams,
				Friendstatus_status_HttpResponseHandler.class);
	}

	/**
	 * Mirror of getData_friendstatus_status for a switch turned off, with the same type values.
	 */
	private void getData_friendstatus_delete(long uid, int type) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		requestParams.put("type", type);
		APIUtil.request(UserInfoFinalActivity.this, 2,
				"api/friendstatus/delete", requestParams,
				Friendstatus_delete_HttpResponseHandler.class);
	}

	/**
	 * status is 1 when sb3 is turned on and 0 when it is turned off.
	 */
	private void getData_chatsee_status(long uid, int status) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		requestParams.put("status", status);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/chatsee/status",
				requestParams, Chatsee_status_HttpResponseHandler.class);
	}

	/**
	 * The mark is sent already trimmed. The caller updates userInfo's mark locally at send time,
	 * without waiting for this response.
	 */
	private void getData_friendsmark_mark(long uid, String mark) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("uid", uid);
		requestParams.put("mark", mark);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/friendsmark/mark",
				requestParams, Friendsmark_mark_HttpResponseHandler.class);
	}

	private void initUI() {
		// Attaches ViewUtil's soft-input touch listener to the whole window's decor view.
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		// Left and right title buttons go to onClick, where left finishes the activity and right
		// opens the menu dialog.
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		img_icon = (ImageView) findViewById(R.id.img_icon);
		tv_jl = (TextView) findViewById(R.id.tv_jl);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_conten = (TextView) findViewById(R.id.tv_conten);
		tv_qyh = (TextView) findViewById(R.id.tv_qyh);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_ah = (TextView) findViewById(R.id.tv_ah);
		tv_gqzt = (TextView) findViewById(R.id.tv_gqzt);
		tv_zhiye = (TextView) findViewById(R.id.tv_zhiye);
		tv_cmd = (TextView) findViewById(R.id.tv_cmd);

		tv_sy = (TextView) findViewById(R.id.tv_sy);

		tbr_photo = (ViewGroup) findViewById(R.id.tbr_photo);
		img_photo1 = (ImageView) findViewById(R.id.img_photo1);
		img_photo2 = (ImageView) findViewById(R.id.img_photo2);
		img_photo3 = (ImageView) findViewById(R.id.img_photo3);

		sb1 = (SwitchButton) findViewById(R.id.sb1);
		sb2 = (SwitchButton) findViewById(R.id.sb2);

		v_sb31 = findViewById(R.id.v_sb31);
		v_sb32 = findViewById(R.id.v_sb32);
		tbr_sb3 = (ViewGroup) findViewById(R.id.tbr_sb3);

		tbr_sy = (ViewGroup) findViewById(R.id.tbr_sy);
		tbr_sy.setOnClickListener(this);
		tbr_sy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		v_sy = findViewById(R.id.v_sy);

		sb3 = (SwitchButton) findViewById(R.id.sb3);

		lyt_msg = (ViewGroup) findViewById(R.id.lyt_msg);
		lyt_attention = (ViewGroup) findViewById(R.id.lyt_attention);
		lyt_inform = (ViewGroup) findViewById(R.id.lyt_inform);

		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_attention = (TextView) findViewById(R.id.tv_attention);
		tv_inform = (TextView) findViewById(R.id.tv_inform);

		tbr_photo.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_photo.setOnClickListener(this);

		// These first listeners are replaced in updateUI after the stored switch states are
		// restored. sb3 gets one here for every user, but its row is shown only to VIP users.
		sb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mainApplication.logUtil.d("isChecked:" + isChecked);
				if (isChecked) {
					getData_friendstatus_status(uid, 1);
				} else {
					getData_friendstatus_delete(uid, 1);
				}
			}
		});

		sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mainApplication.logUtil.d("isChecked:" + isChecked);
				if (isChecked) {
					getData_friendstatus_status(uid, 2);
				} else {
					getData_friendstatus_delete(uid, 2);
				}
			}
		});

		sb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mainApplication.logUtil.d("isChecked:" + isChecked);
				if (isChecked) {
					getData_chatsee_status(uid, 1);
				} else {
					getData_chatsee_status(uid, 0);
				}
			}
		});

		// Each row container forwards taps to its label, so the whole row triggers the label's
		// onClick case.
		initUI_callOnClick(lyt_msg, tv_msg);
		initUI_callOnClick(lyt_attention, tv_attention);
		initUI_callOnClick(lyt_inform, tv_inform);

		initUI_editTextDialogFragment();

	}

	private void initUI_editTextDialogFragment() {
		editTextDialogFragment = new EditTextDialogFragment();
	}

	// Forwards clicks on the container to the inner view
	private void initUI_callOnClick(final View container, final View target) {
		// View.callOnClick needs API level 15, yet forwarding is set up only above 15; at level 15
		// or lower, only taps on the target's own bounds reach onClick.
		if (SystemUtil.getAndroidSDKVersion() > 15) {
			container.setOnClickListener(new View.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				@Override
				public void onClick(View v) {
					target.callOnClick();
				}
			});
		}
		// Registered on every SDK level, so onClick always receives the target's id whether the
		// tap came directly or through the container.
		target.setOnClickListener(this);
	}

	/**
	 * Builds the menu list. Id 0 (mark) and id 1 (report) are always added; id 2 (add friend) is
	 * added when userInfo is known and is_friend != 1, and id 3 (block) when is_darker != 1. A
	 * non-friend who is not blocked gives four entries; a blocked friend gives two.
	 */
	private void initUI_FiltrationDialogFragment() {
		ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();

		Item_data_info itemDataInfo = new Item_data_info();
		itemDataInfo.setId(0);
		String showbzm = getString(R.string.bzm);

		// With a mark set, the entry title is formatted from bzm_showUse and shows the current
		// mark; without one it is the plain bzm string.
		if (userInfo != null
				&& !StringUtil.nullToEmpty(userInfo.getMark()).equals("")) {
			showbzm = String.format(getString(R.string.bzm_showUse),
					StringUtil.nullToEmpty(userInfo.getMark()));
		}

		itemDataInfo.setTitel(showbzm);
		itemDataInfos.add(itemDataInfo);

		Item_data_info itemDataInfo_report = new Item_data_info();
		itemDataInfo_report.setId(1);
		itemDataInfo_report.setTitel(getString(R.string.jb));
		itemDataInfos.add(itemDataInfo_report);

		// A fresh object is made after each add so that the id 2 entry is not overwritten when id
		// 3 is filled in.
		itemDataInfo = new Item_data_info();

		if (userInfo != null) {
			if (userInfo.getIs_friend() != 1) {
				itemDataInfo.setId(2);
				itemDataInfo.setTitel(getString(R.string.addFriends));
				itemDataInfos.add(itemDataInfo);
				itemDataInfo = new Item_data_info();
			}
			if (userInfo.getIs_darker() != 1) {
				itemDataInfo.setId(3);
				itemDataInfo.setTitel(getString(R.string.add_darker));
				itemDataInfos.add(itemDataInfo);
			}
		}

		filtrationListViewAdapter = new FiltrationListViewAdapter(
				UserInfoFinalActivity.this, itemDataInfos);
		filtrationDialogFragment = new FiltrationDialogFragment(
				filtrationListViewAdapter,
				new FiltrationDialogFragment.OnItemClick_Callback() {
					@Override
					public boolean onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						mainApplication.logUtil.d("id:" + id);
						// The row id is cast to int and used as an index into lstData. The entry
						// found there picks the action by its own id, so missing optional entries
						// do not shift which action runs.
						switch (filtrationListViewAdapter.lstData.get((int) id)
								.getId()) {
						case 0:
							// Each text action requires a known uid and a dialog that is not
							// already showing, which prevents stacking a second show on top.
							if (uid != -1
									&& editTextDialogFragment != null
									&& (!editTextDialogFragment.isVisible())) {
								editTextDialogFragment.strTitle = getString(R.string.app_please_input)
										+ getString(R.string.bzm);
								editTextDialogFragment
										.setOnCallback(new EditTextDialogFragment.OnCallback() {

											@Override
											public boolean onOK(View v,
													EditText editText) {
												// After sending, the trimmed mark is also written to
												// userInfo and to lstData entry 0, which always
												// holds the mark entry because it is added first.
												getData_friendsmark_mark(uid,
														editText.getText()
																.toString()
																.trim());
												if (userInfo != null)
													userInfo.setMark(editText
														.getText().toString()
														.trim());
												String showbzm = getString(R.string.bzm);

												if (userInfo != null
														&& !StringUtil
																.nullToEmpty(
																		userInfo.getMark())
																.equals("")) {
													showbzm = String
															.format(getString(R.string.bzm_showUse),
																	StringUtil
																			.nullToEmpty(userInfo
																					.getMark()));
												}
												filtrationListViewAdapter.lstData
														.get(0).setTitel(
																showbzm);
												return false;
											}

											@Override
											public boolean onCancel(View v) {
												return false;
											}
										});
								editTextDialogFragment.show(
										getFragmentManager(),
										EditTextDialogFragment.class.getName());
							}
							break;
						case 1:
							if (uid != -1
									&& editTextDialogFragment != null
									&& (!editTextDialogFragment.isVisible())) {
								editTextDialogFragment.strTitle = getString(R.string.input_jb);
								editTextDialogFragment
										.setOnCallback(new EditTextDialogFragment.OnCallback() {

											@Override
											public boolean onOK(View v,
													EditText editText) {
												getData_report_somebody(uid,
														editText.getText()
																.toString()
																.trim());
												return false;
											}

											@Override
											public boolean onCancel(View v) {
												return false;
											}
										});
								editTextDialogFragment.show(
										getFragmentManager(),
										EditTextDialogFragment.class.getName());
							}
							break;
						case 2:
							if (uid != -1
									&& editTextDialogFragment != null
									&& (!editTextDialogFragment.isVisible())) {
								editTextDialogFragment.strTitle = getString(R.string.addFriends);
								editTextDialogFragment
										.setOnCallback(new EditTextDialogFragment.OnCallback() {

											@Override
											public boolean onOK(View v,
													EditText editText) {
												// The add-friend request is a chat text to this uid
												// with cm_obj_type 3 and cm_msg_type 30, handled by
												// Chatsendtext_text_HttpResponseHandler.
												getData_chatsendtext_text(
														uid,
														3,
														30,
														editText.getText()
																.toString()
																.trim());
												return false;
											}

											@Override
											public boolean onCancel(View v) {
												return false;
											}
										});
								editTextDialogFragment.show(
										getFragmentManager(),
										EditTextDialogFragment.class.getName());
							}
							break;
						case 3:
							// Blocking sends at once with no input dialog; on success
							// Darker_add_HttpResponseHandler marks userInfo as blocked and
							// refreshes the screen.
							if (uid != -1) {
								getData_darker_add(uid);
							}
							break;

						default:
							break;
						}
						return false;
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tbr_photo:
			Bundle bundle2 = new Bundle();
			bundle2.putSerializable("imgs", imgs);
			// Passes the loaded photo list and prefers the profile's own uid, falling back to the
			// uid from the extras when no profile is loaded.
			bundle2.putLong("uid", userInfo != null ? userInfo.getUid() : uid);
			mainApplication.startActivity(UserInfoFinalActivity.this,
					ImgsShowActivity.class, -1, false, bundle2);
			break;
		case R.id.tv_msg:
			// Needs userInfo because the chat session is keyed by the viewed user's uid and
			// carries the profile object itself.
			if (uid != -1 && userInfo != null) {
				Bundle bundle = new Bundle();
				DGBaseDaoImpl<Msg_session> xxDao = new DGBaseDaoImpl<Msg_session>(
						UserInfoFinalActivity.this, Msg_session.class);
				List<Msg_session> msg_sessions_querys = null;
				try {
					// Looks up a stored session with the current user's uid, cm_obj_type '1' and
					// this target. A query exception is printed and treated the same as no rows.
					msg_sessions_querys = xxDao
							.rawQuery(
									"select * from t_msg_session where uid_current = ? and cm_obj_type = '1' and targetID = ?",
									new String[] {
											mainApplication.getUserInfo()
													.getUid() + "",
											userInfo.getUid() + "" });
				} catch (Exception e) {
					e.printStackTrace();
				}

				Msg_session msg_session;
				if (msg_sessions_querys != null
						&& msg_sessions_querys.size() > 0) {
					// An existing session is reused. Otherwise a new one is built for this target
					// with cm_obj_type 1 and an unread count of 0.
					msg_session = msg_sessions_querys.get(0);
				} else {

					msg_session = new Msg_session();
					msg_session.setTargetid(userInfo.getUid());
					msg_session.setCm_obj_type(1);
					msg_session.setUid_current(mainApplication.getUserInfo()
							.getUid());
					msg_session.setUnread_count(0);
				}
				// The profile is attached and its head bitmap cleared before the session goes into
				// the bundle for TalkActivity.
				msg_session.setUserInfo(userInfo);
				msg_session.getUserInfo().setBitmap_head(null);
				bundle.putSerializable(Msg_session.class.getName(),
						msg_session);
				mainApplication.logUtil.d("msg_session.getTargetid()"
						+ msg_session.getTargetid());
				mainApplication.startActivity(UserInfoFinalActivity.this,
						TalkActivity.class, -1, false, bundle);
			}
			break;
		case R.id.tv_attention:
			if (uid != -1 && editTextDialogFragment != null
					&& (!editTextDialogFragment.isVisible())) {
				// Same shared-dialog pattern as the menu entries; OK sends the trimmed text
				// through getData_chatsendtext_attention.
				editTextDialogFragment.strTitle = getString(R.string.input_gz);
				editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

					@Override
					public boolean onOK(View v, EditText editText) {
						getData_chatsendtext_attention(uid, editText.getText()
								.toString().trim());
						return false;
					}

					@Override
					public boolean onCancel(View v) {
						return false;
					}
				});
				editTextDialogFragment.show(getFragmentManager(),
						EditTextDialogFragment.class.getName());
			}
			break;
		case R.id.tv_inform:
			if (uid != -1 && editTextDialogFragment != null
					&& (!editTextDialogFragment.isVisible())) {
				// Same report flow as menu entry 1, reached from the tv_inform label.
				editTextDialogFragment.strTitle = getString(R.string.input_jb);
				editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

					@Override
					public boolean onOK(View v, EditText editText) {
						getData_report_somebody(uid, editText.getText()
								.toString().trim());
						return false;
					}

					@Override
					public boolean onCancel(View v) {
						return false;
					}
				});
				editTextDialogFragment.show(getFragmentManager(),
						EditTextDialogFragment.class.getName());
			}
			break;

		case R.id.tbr_sy:

			// getIs_show is compared after trimming; a value of "0" keeps the shop page closed,
			// and any other value opens it with the profile's uid.
			if (userInfo != null && (!userInfo.getIs_show().trim().equals("0"))) {
				Bundle bundle = new Bundle();
				bundle.putLong("uid", userInfo.getUid());
				mainApplication.logUtil.d("userInfos.get((int)id).getUid()"
						+ userInfo.getUid());
				mainApplication.startActivity(UserInfoFinalActivity.this,
						ShopInfoFinalActivity.class, -1, false, bundle);
			}

			break;
		case R.id.img_title_left:
			finish();
			break;
		case R.id.img_title_right:
			// Opens the menu last built by initUI_FiltrationDialogFragment unless it is already
			// visible.
			if (filtrationDialogFragment != null
					&& (!filtrationDialogFragment.isVisible())) {
				filtrationDialogFragment.show(getFragmentManager(),
						FiltrationDialogFragment.class.getName());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * General chat-text request; in this file it is used for add-friend with cm_obj_type 3 and
	 * cm_msg_type 30.
	 */
	private void getData_chatsendtext_text(long cm_obj_id, int cm_obj_type,
			int cm_msg_type, String text) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("cm_obj_id", cm_obj_id);
		requestParams.put("cm_obj_type", cm_obj_type);
		requestParams.put("cm_msg_type", cm_msg_type);
		requestParams.put("text", text);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/chatsendtext/text",
				requestParams, Chatsendtext_text_HttpResponseHandler.class);
	}

	/**
	 * Sends the viewed user's uid as darkerid; the result goes to Darker_add_HttpResponseHandler.
	 */
	private void getData_darker_add(long darkerid) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("ucode",
				mainApplication.getUserInfo().getUcode(UserInfoFinalActivity.this));
		requestParams.put("darkerid", darkerid);
		APIUtil.request(UserInfoFinalActivity.this, 2, "api/darker/add",
				requestParams, Darker_add_HttpResponseHandler.class);
	}

	/**
	 * Runs message handling on the main thread for the response callbacks. UPDATE_LISTVIEW does
	 * nothing. Darker_add_SUCCESS redraws the profile and menu, then sets the CommParam
	 * isupdateLXR flag to true.
	 */
	private class RootHandler extends Handler {

		public static final int UPDATE_UI = 1;
		public static final int UPDATE_UI_IMG_PHOTO = 2;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;
		public static final int Darker_add_SUCCESS = 5;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case UPDATE_UI:
				updateUI();
				break;
			case UPDATE_UI_IMG_PHOTO:
				updateUI_img_photo();
				break;

			case UPDATE_LISTVIEW:
				break;
			case CHATSENDTEXT_TEXT_SUCCESS:
				initUI_FiltrationDialogFragment();
				break;
			case Darker_add_SUCCESS:
				updateUI();
				initUI_FiltrationDialogFragment();
				CommParam.getInstance().setIsupdateLXR(true);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Parses the profile JSON into a UserInfo, and a parse exception is printed and ignored. On
	 * success it inserts the profile through UserInfoDaoImpl, replaces the userInfo field and
	 * posts UPDATE_UI. On failure the screen keeps the copy from the extras.
	 */
	public class Userinfo_info_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Userinfo_info_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {

			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					UserInfo userInfo_urt = null;
					try {
						userInfo_urt = gson.fromJson(data, UserInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (userInfo_urt != null) {
						UserInfoDaoImpl manager_init00 = new UserInfoDaoImpl(
								UserInfoFinalActivity.this);
						manager_init00.insert(userInfo_urt);
						userInfo = userInfo_urt;

						Message msg = new Message();
						msg.what = RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}

	/**
	 * Gson needs a TypeToken here because ArrayList<Img> cannot be expressed as a plain class.
	 * Only a non-empty result is appended to imgs and triggers a redraw of the photo slots; an
	 * empty or unparsable response leaves imgs unchanged.
	 */
	public class Photo_lists_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Photo_lists_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {

			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Img>>() {
					}.getType();
					ArrayList<Img> imgs_crt = null;
					try {
						imgs_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (imgs_crt != null && imgs_crt.size() > 0) {
						imgs.addAll(imgs_crt);

						Message msg = new Message();
						msg.what = RootHandler.UPDATE_UI_IMG_PHOTO;
						handler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}

	/**
	 * Shows the base activity's progress dialog and, on a ResultInfo result, toasts the server's
	 * status message. The raw-string callback only logs. Exceptions, such as a missing status, are
	 * printed instead of propagated.
	 */
	public class ShowMsg_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public ShowMsg_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * After the toast it copies the current sb1 and sb2 states into noseefriend and shieldmyfrend,
	 * both at once whichever switch was toggled, so a later updateUI restores what the user chose.
	 */
	public class Friendstatus_status_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Friendstatus_status_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();

						if (sb1.isChecked()) {
							userInfo.setNoseefriend(1);
						} else {
							userInfo.setNoseefriend(0);
						}

						if (sb2.isChecked()) {
							userInfo.setShieldmyfrend(1);
						} else {
							userInfo.setShieldmyfrend(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Only toasts the server message; userInfo's mark was already updated when OK was pressed in
	 * the dialog.
	 */
	public class Friendsmark_mark_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Friendsmark_mark_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * After the toast it copies sb3's current state into userInfo's quietly field as 1 or 0.
	 */
	public class Chatsee_status_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Chatsee_status_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
						if (sb3.isChecked()) {
							userInfo.setQuietly(1);
						} else {
							userInfo.setQuietly(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Same handling as Friendstatus_status_HttpResponseHandler: toast, then both switch states
	 * written back to userInfo.
	 */
	public class Friendstatus_delete_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Friendstatus_delete_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();

						if (sb1.isChecked()) {
							userInfo.setNoseefriend(1);
						} else {
							userInfo.setNoseefriend(0);
						}

						if (sb2.isChecked()) {
							userInfo.setShieldmyfrend(1);
						} else {
							userInfo.setShieldmyfrend(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Stops early when the result, its status, or a zero status code is missing. On success it
	 * toasts only a non-empty message and posts no handler message.
	 */
	public class Chatsendtext_text_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Chatsendtext_text_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);

					if (resultInfo == null || resultInfo.getStatus() == null
							|| resultInfo.getStatus().getCode() != 0)
						return false;

					if (resultInfo.getStatus().getMsg() != null
							&& (!"".equals(resultInfo.getStatus().getMsg()))) {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
					}
					return false;
				}
			});
		}

	}

	/**
	 * Applies the same success test as the chat-text handler. On code 0 it toasts a non-empty
	 * message, sets is_darker to 1 on the local profile and posts Darker_add_SUCCESS, which hides
	 * the function area and drops the block entry from the menu.
	 */
	public class Darker_add_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Darker_add_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);

					if (resultInfo == null || resultInfo.getStatus() == null
							|| resultInfo.getStatus().getCode() != 0)
						return false;

					if (resultInfo.getStatus().getMsg() != null
							&& (!"".equals(resultInfo.getStatus().getMsg()))) {
						Toast toast = Toast.makeText(UserInfoFinalActivity.this,
								resultInfo.getStatus().getMsg(),
								Toast.LENGTH_SHORT);
						toast.show();
					}

					userInfo.setIs_darker((short) 1);
					Message msg = new Message();
					msg.what = RootHandler.Darker_add_SUCCESS;
					handler.sendMessage(msg);

					return false;
				}
			});
		}

	}

}
