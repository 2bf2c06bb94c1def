/*
 * Shows a pageable, filterable list of nearby merchants for one category, which arrives as the
 * GRAND_CODE intent extra, with an ad carousel added as a list header. onCreate sends three
 * requests: the category's current ad, the first page of merchants and the districts of the passed
 * city. Their response handler classes parse each reply and post a message to
 * ShopsActivityHandler, which refreshes the list or builds the ad pager or the district dropdown.
 * Three checkboxes open classify, district and sort dropdown fragments over a cover view, and the
 * title's right icon opens a name search. Each filter change, and each search, clears the shared
 * shopInfo list and resets pageInfo before sending the merchant request again.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ADViewPagerAdapter;
import com.beltevan.qingyu.adapter.SelectListViewAdapter;
import com.beltevan.qingyu.adapter.ShopsListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.pojo.District;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.fragment.SelectListViewFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The activity is the click listener for the filter rows, the cover and the title icons, the check
 * listener for the three filter checkboxes, and the pull-to-refresh listener for the list.
 */
public class ShopsFinalActivity extends BaseFinalActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		PullToRefreshBase.OnRefreshListener {

	/**
	 * Intent key for the category string; that string is matched against category resources, sent
	 * as industryid and shown as the title.
	 */
	public static final String GRAND_CODE = "grandcode";
	@ViewInject(id = R.id.frameLayout)
	FrameLayout frameLayout;
	@ViewInject(id = R.id.listView_shops)
	PullToRefreshListView listView_shops;
	/**
	 * Inner ListView of the pull-to-refresh widget; the ad header is added to it.
	 */
	private ListView listViewShops;
	/**
	 * Shown while a dropdown is open; a click on it closes whichever dropdowns are visible.
	 */
	@ViewInject(click = "onClick", id = R.id.view_cover)
	View view_cover;
	private TitelCustom titelCustom;
	@ViewInject(click = "onClick", id = R.id.layout_lb)
	ViewGroup layout_lb;
	@ViewInject(click = "onClick", id = R.id.layout_qy)
	ViewGroup layout_qy;
	@ViewInject(click = "onClick", id = R.id.layout_px)
	ViewGroup layout_px;
	private EditTextDialogFragment editTextDialogFragment;
	@ViewInject(id = R.id.checkbox_lb)
	CheckBox checkbox_lb;
	@ViewInject(id = R.id.checkbox_qy)
	CheckBox checkbox_qy;
	@ViewInject(id = R.id.checkbox_px)
	CheckBox checkbox_px;
	/**
	 * Category text from the intent, also the base of the title shown by updateUI_tv_title_tv.
	 */
	private String grandcode;
	/**
	 * 商家列表
	 */
	private ArrayList<ShopInfo> shopInfo;
	/**
	 * 分页
	 */
	private PageInfo pageInfo;
	private ShopsListViewAdapter shopsListViewAdapter;
	private TextView title;
	private ShopsActivityHandler handler;
	private SelectListViewFragment<SelectListViewAdapter> selectListViewFragment_classify;
	private SelectListViewFragment<SelectListViewAdapter> selectListViewFragment_district;
	private SelectListViewFragment<SelectListViewAdapter> selectListViewFragment_sort;
	/**
	 * Filled from the district response and used as the data of the district dropdown.
	 */
	private ArrayList<Item_data_info> item_data_info_districts;
	/**
	 * -1 means unset: an id of -1 is left out of the merchant and district requests; districtid is
	 * only set by picking a district.
	 */
	long provinceid = -1;
	long cityid = -1;
	long districtid = -1;
	/**
	 * Search text from the name dialog; when non-empty it is sent as name and shown in brackets
	 * after the title.
	 */
	private String name;
	/**
	 * Sort value in field&-&order form, sent as sort; the default asks for ascending distance.
	 */
	private String sort = "distance&-&asc";
	public static final String distance_desc = "distance&-&desc";
	public static final String distance_asc = "distance&-&asc";
	public static final String mark_time_desc = "mark_time&-&desc";
	public static final String mark_time_asc = "mark_time&-&asc";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler is created before any request goes out because every response handler posts
		// to it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops);
		if (handler == null) {
			handler = new ShopsActivityHandler();
		}
		// Province and city default to -1 when the extras are absent, which keeps them out of both
		// requests.
		if (getIntent() != null) {
			grandcode = getIntent().getStringExtra(GRAND_CODE);
			provinceid = getIntent().getLongExtra("provinceid", -1);
			cityid = getIntent().getLongExtra("cityid", -1);
		}
		if (shopInfo == null) {
			shopInfo = new ArrayList<ShopInfo>();
		}
		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}
		if (item_data_info_districts == null) {
			item_data_info_districts = new ArrayList<Item_data_info>();
		}
		// initUI builds the list adapter over shopInfo and the classify and sort dropdowns, which
		// the merchant request reads for classifyid.
		initUI();
		initADData();
		// 获取附近商家
		getData_near_merchants(false, progressDialogFragment, grandcode);
		// 获取当前城市下区域
		getData_address_cityofdistrict(progressDialogFragment, provinceid,
				null, cityid, null);
	}

	/**
	 * Wires the title icons and the checkboxes to this activity, then builds the list, the
	 * dropdowns and the search dialog.
	 */
	private void initUI() {
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		updateUI_tv_title_tv(name);
		checkbox_lb.setOnCheckedChangeListener(this);
		checkbox_px.setOnCheckedChangeListener(this);
		checkbox_qy.setOnCheckedChangeListener(this);
		initUI_listView_shops();
		// Classify must be built before sort, because the sort setup ends with a call on
		// selectListViewFragment_classify.
		initUI_selectListViewFragment_classifyt();
		initUI_selectListViewFragment_sort();
		editTextDialogFragment = new EditTextDialogFragment();
	}

	/**
	 * Title is grandcode alone, or grandcode followed by the name in brackets; for example
	 * category X with name abc shows X(abc).
	 */
	private void updateUI_tv_title_tv(String name) {
		String titelName = grandcode;
		String titelName_show = "";
		if (name != null && !"".equals(name)) {
			titelName_show = String.format(titelName + "(%1$s)", name);
		} else {
			titelName_show = titelName;
		}
		titelCustom.tv_title_tv.setText(titelName_show);
	}

	/**
	 * 类别
	 */
	private void initUI_selectListViewFragment_classifyt() {
		// Classify dropdown, filled from initDataSelect; picking an item keeps it in
		// itemDataInfo_selected, closes the dropdown and reloads from the first page.
		SelectListViewAdapter selectListViewAdapter = new SelectListViewAdapter(
				this, initDataSelect());
		selectListViewFragment_classify = new SelectListViewFragment<SelectListViewAdapter>(
				this, selectListViewAdapter, new SelectListViewFragment.OnItemClick_Callback() {

					@Override
					public boolean onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Emptied in place, not replaced, because the list adapter holds this same
						// list.
						shopInfo.clear();
						pageInfo = new PageInfo();
						selectListViewFragment_classify.getAdapter().itemDataInfo_selected = selectListViewFragment_classify
								.getAdapter().lstData.get((int) id);
						ActivityUtil.removeFragment(ShopsFinalActivity.this,
								selectListViewFragment_classify,
								R.animator.in_toptobuttom,
								R.animator.out_buttomtotop, 0, 0);
						view_cover.setVisibility(View.GONE);
						// The listener is detached while unchecking, so onCheckedChanged does not
						// run its close path a second time for the fragment just removed.
						checkbox_lb.setOnCheckedChangeListener(null);
						checkbox_lb.setChecked(false);
						checkbox_lb.setOnCheckedChangeListener(ShopsFinalActivity.this);
						getData_near_merchants(false, progressDialogFragment,
								grandcode);
						return false;
					}
				});
	}

	/**
	 * 排序
	 */
	private void initUI_selectListViewFragment_sort() {
		// Sort dropdown: the picked item's str becomes sort, and the first entry carries null, so
		// picking it drops the sort parameter from the request.
		SelectListViewAdapter selectListViewAdapter = new SelectListViewAdapter(
				this, initDataSelect_sort());
		selectListViewFragment_sort = new SelectListViewFragment<SelectListViewAdapter>(
				this, selectListViewAdapter, new SelectListViewFragment.OnItemClick_Callback() {

					@Override
					public boolean onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						shopInfo.clear();
						pageInfo = new PageInfo();
						selectListViewFragment_sort.getAdapter().itemDataInfo_selected = selectListViewFragment_sort
								.getAdapter().lstData.get((int) id);
						sort = selectListViewFragment_sort.getAdapter().itemDataInfo_selected
								.getStr();
						ActivityUtil.removeFragment(ShopsFinalActivity.this,
								selectListViewFragment_sort,
								R.animator.in_toptobuttom,
								R.animator.out_buttomtotop, 0, 0);
						view_cover.setVisibility(View.GONE);
						checkbox_px.setOnCheckedChangeListener(null);
						checkbox_px.setChecked(false);
						checkbox_px.setOnCheckedChangeListener(ShopsFinalActivity.this);
						getData_near_merchants(false, progressDialogFragment,
								grandcode);
						return false;
					}
				});
		selectListViewFragment_classify.getAdapter();
	}

	/**
	 * 区域
	 */
	private void initUI_selectListViewFragment_district() {
		// Runs only from the district message, so until a district reply with at least one entry
		// arrives the district fragment stays null and checking checkbox_qy opens nothing.
		if (item_data_info_districts != null) {
			SelectListViewAdapter selectListViewAdapter = new SelectListViewAdapter(
					this, item_data_info_districts);
			selectListViewFragment_district = new SelectListViewFragment<SelectListViewAdapter>(
					this, selectListViewAdapter, new SelectListViewFragment.OnItemClick_Callback() {

						@Override
						public boolean onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							shopInfo.clear();
							pageInfo = new PageInfo();
							selectListViewFragment_district.getAdapter().itemDataInfo_selected = selectListViewFragment_district
									.getAdapter().lstData.get((int) id);
							ActivityUtil.removeFragment(
									ShopsFinalActivity.this,
									selectListViewFragment_district,
									R.animator.in_toptobuttom,
									R.animator.out_buttomtotop, 0, 0);
							view_cover.setVisibility(View.GONE);
							checkbox_qy.setOnCheckedChangeListener(null);
							checkbox_qy.setChecked(false);
							checkbox_qy.setOnCheckedChangeListener(ShopsFinalActivity.this);
							// The picked item's id is the district's districtid, copied from the
							// server reply, and the reload sends it as districtid.
							districtid = selectListViewFragment_district
									.getAdapter().itemDataInfo_selected.getId();
							getData_near_merchants(false,
									progressDialogFragment, grandcode);
							return false;
						}
					});
		}
	}

	/**
	 * Builds five entries with ids 0 to 4 equal to their positions; titles come from
	 * near_merchants_sort, so that array needs at least five items.
	 */
	private ArrayList<Item_data_info> initDataSelect_sort() {
		String[] near_merchants_sort = getResources().getStringArray(
				R.array.near_merchants_sort);
		ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
		Item_data_info itemDataInfo = new Item_data_info();
		itemDataInfo.setId(0);
		itemDataInfo.setStr(null);
		itemDataInfo.setTitel(near_merchants_sort[0]);
		itemDataInfos.add(itemDataInfo);

		itemDataInfo = new Item_data_info();
		itemDataInfo.setId(1);
		itemDataInfo.setStr(distance_desc);
		itemDataInfo.setTitel(near_merchants_sort[1]);
		itemDataInfos.add(itemDataInfo);

		itemDataInfo = new Item_data_info();
		itemDataInfo.setId(2);
		itemDataInfo.setStr(distance_asc);
		itemDataInfo.setTitel(near_merchants_sort[2]);
		itemDataInfos.add(itemDataInfo);

		itemDataInfo = new Item_data_info();
		itemDataInfo.setId(3);
		itemDataInfo.setStr(mark_time_desc);
		itemDataInfo.setTitel(near_merchants_sort[3]);
		itemDataInfos.add(itemDataInfo);

		itemDataInfo = new Item_data_info();
		itemDataInfo.setId(4);
		itemDataInfo.setStr(mark_time_asc);
		itemDataInfo.setTitel(near_merchants_sort[4]);
		itemDataInfos.add(itemDataInfo);

		return itemDataInfos;

	}

	/**
	 * Chooses the classify title array by comparing grandcode with six category strings; ids are
	 * positions, and a category that matches none gives an empty list.
	 */
	private ArrayList<Item_data_info> initDataSelect() {
		String[] weekdays = null;
		ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
		if (getString(R.string.shop_ms).equals(grandcode)) {
			weekdays = getResources()
					.getStringArray(R.array.foot_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} else if (getString(R.string.shop_jd).equals(grandcode)) {
			weekdays = getResources().getStringArray(
					R.array.gropshop_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} else if (getString(R.string.shop_xx).equals(grandcode)) {
			weekdays = getResources().getStringArray(
					R.array.relaxation_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} else if (getString(R.string.shop_gw).equals(grandcode)) {
			weekdays = getResources().getStringArray(
					R.array.shopping_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} else if (getString(R.string.shop_shfw).equals(grandcode)) {
			weekdays = getResources().getStringArray(
					R.array.life_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} else if (getString(R.string.shop_sygz).equals(grandcode)) {
			weekdays = getResources().getStringArray(
					R.array.working_classify);
			for (int i = 0; i < weekdays.length; i++) {
				Item_data_info itemDataInfo = new Item_data_info();
				itemDataInfo.setId(i);
				itemDataInfo.setTitel(weekdays[i]);
				itemDataInfos.add(itemDataInfo);
			}
		} 
		return itemDataInfos;
	}

	/**
	 * The adapter is built over shopInfo, so rows appended by the merchant handler show up after
	 * notifyDataSetChanged.
	 */
	private void initUI_listView_shops() {
		shopsListViewAdapter = new ShopsListViewAdapter(this, shopInfo);
		listView_shops.setAdapter(shopsListViewAdapter);
		listViewShops = listView_shops.getRefreshableView();
		listView_shops.setOnRefreshListener(this);
		listView_shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The ad header has no shop: its id is -1.
				if (id < 0) {
					return;
				}
				Bundle bundle = new Bundle();
				// The row id is used as the index into shopInfo; the uid and the whole ShopInfo go
				// to ShopInfoFinalActivity in the bundle.
				bundle.putLong("uid", shopInfo.get((int) id).getUid());
				bundle.putSerializable(ShopInfo.class.getName(),
						(Serializable) shopInfo.get((int) id));
				mainApplication.logUtil.d("shopInfo.get((int)id).getUid()"
						+ shopInfo.get((int) id).getUid());
				mainApplication.startActivity(ShopsFinalActivity.this,
						ShopInfoFinalActivity.class, -1, false, bundle);
			}
		});
	}

	private List<AD> adList = new ArrayList<AD>();
	private ViewPager viewpager;
	private ADViewPagerAdapter adViewPagerAdapter;
	/**
	 * 当前导航小点索引
	 */
	private int oldPosition = 0;
	private ArrayList<View> dots;
	private ViewGroup layout_ADInfo;
	private ViewGroup layout_dot;

	/**
	 * Adds one dot per ad in adList and focuses the first; auto-scroll starts only with two or
	 * more ads, first after 2 seconds and then every 4 seconds. With no ads the title and dot rows
	 * are hidden.
	 */
	private void initAD(View view) {
		dots = new ArrayList<View>();
		for (int i = 0; i < adList.size(); i++) {
			View dotView = new View(ShopsFinalActivity.this);
			dotView.setBackgroundResource(R.drawable.dot_normal);
			dots.add(dotView);
		}
		layout_ADInfo = (ViewGroup) view.findViewById(R.id.layout_ADInfo);
		layout_dot = (ViewGroup) view.findViewById(R.id.layout_dot);
		for (View dotView : dots) {
			layout_dot.addView(dotView);
		}
		title = (TextView) view.findViewById(R.id.title);

		if (adList.size() > 0) {
			title.setText(StringUtil.nullToEmpty(adList.get(0).getName()));
			dots.get(0).setBackgroundResource(R.drawable.dot_focused);
			if (adList.size() > 1) {
				scheduledExecutorService = Executors
						.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleWithFixedDelay(
						new ViewPagerTask(), 2, 4, TimeUnit.SECONDS);
			}
		} else {
			layout_ADInfo.setVisibility(View.GONE);
			layout_dot.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the ad header and fills it through initAD before adding it to the inner list and
	 * giving the ViewPager its adapter.
	 */
	private void initUI_viewpager() {
		View listview_top_ad = LayoutInflater.from(this).inflate(
				R.layout.listview_top_ad, null);
		viewpager = (ViewPager) listview_top_ad.findViewById(R.id.viewpager);
		initAD(listview_top_ad);
		listViewShops.addHeaderView(listview_top_ad);
		adViewPagerAdapter = new ADViewPagerAdapter(this, adList);
		viewpager.setAdapter(adViewPagerAdapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int positiion) {
				// With one dot, selecting it hides that dot instead of moving focus; with more,
				// focus moves from oldPosition to the new page.
				if (dots != null && dots.size() > 0) {
					if (dots.size() > 1) {
						dots.get(oldPosition).setBackgroundResource(
								R.drawable.dot_normal);
						dots.get(positiion).setBackgroundResource(
								R.drawable.dot_focused);
						oldPosition = positiion;
					} else {
						dots.get(positiion).setVisibility(View.GONE);
					}
					title.setText(StringUtil.nullToEmpty(adList.get(positiion)
							.getName()));
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		viewpager.setCurrentItem(0);
	}

	/**
	 * 获取广告
	 *
	 */
	private void initADData() {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		String uname = null;
		if (getString(R.string.shop_ms).equals(grandcode)) {
			uname = "foot";// 美食
		} else if (getString(R.string.shop_jd).equals(grandcode)) {
			uname = "grogshop";// 酒店
		} else if (getString(R.string.shop_xx).equals(grandcode)) {
			uname = "relaxation";// 休闲
		} else if (getString(R.string.shop_gw).equals(grandcode)) {
			uname = "shopping";// 购物
		} else if (getString(R.string.shop_shfw).equals(grandcode)) {
			uname = "life";// 生活服务
		} else if (getString(R.string.shop_sygz).equals(grandcode)) {
			uname = "working";// 实用攻略
		}
		params.put("uname", uname);
		APIUtil.request(this, 2, "api/ad/current",
				params, AD_current_HttpResponseHandler.class);
	}

	/**
	 * 获取附近商家
	 *
	 * @param ifBottomAdd
	 * @param progressDialogFragment
	 * @param industryid
	 */
	private void getData_near_merchants(boolean ifBottomAdd,
			ProgressDialogFragment progressDialogFragment, String industryid) {
		// Builds the merchant query from the current filters; for example, after page 1 has
		// loaded, pageInfo.getPage() is 1, so a pull asks for page 2.
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("page", pageInfo.getPage() + 1);
		params.put("pagesize", pageInfo.getNumberofpage());
		params.put("industryid", industryid);
		// The classify filter is sent as the picked title text, and it is left out when nothing is
		// picked or the pick equals the shop_all string.
		if (selectListViewFragment_classify != null
				&& selectListViewFragment_classify.getAdapter().itemDataInfo_selected != null
				&& !getString(R.string.shop_all)
						.equals(selectListViewFragment_classify.getAdapter().itemDataInfo_selected
								.getTitel())) {
			params.put(
					"classifyid",
					selectListViewFragment_classify.getAdapter().itemDataInfo_selected
							.getTitel());
		}
		if (provinceid != -1) {
			params.put("provinceid", provinceid);
		}
		if (cityid != -1) {
			params.put("cityid", cityid);
		}
		if (districtid != -1) {
			params.put("districtid", districtid);
		}
		if (sort != null && !"".equals(sort)) {
			params.put("sort", sort);
		}
		if (name != null && !"".equals(name)) {
			params.put("name", name);
		}
		// ifBottomAdd and the dialog travel with the request as named ParamInfo entries, not as
		// query parameters.
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment",
				progressDialogFragment);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2,
				"api/near/merchants", params,
				Near_merchants_HttpResponseHandler.class, lstParamInfo);
	}

	/**
	 * 获取当前城市下区域
	 *
	 * @param progressDialogFragment
	 * @param provinceid
	 * @param provincename
	 * @param cityid
	 * @param cityname
	 */
	private void getData_address_cityofdistrict(
			ProgressDialogFragment progressDialogFragment, long provinceid,
			String provincename, long cityid, String cityname) {
		// Province and city ids of -1 are left out, while the two names are put as given; onCreate
		// passes null for both.
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		if (provinceid != -1) {
			params.put("provinceid", provinceid);
		}
		params.put("provincename", provincename);
		if (cityid != -1) {
			params.put("cityid", cityid);
		}
		params.put("cityname", cityname);
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("progressDialogFragment",
				progressDialogFragment);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2,
				"api/address/cityofdistrict", params,
				Address_cityofdistrict_HttpResponseHandler.class, lstParamInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity straight away and skips the base class handling.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The row clicks only toggle their checkbox; opening and closing the dropdown then happens
		// in onCheckedChanged.
		case R.id.layout_lb:
			checkbox_lb.toggle();
			break;
		case R.id.layout_qy:
			checkbox_qy.toggle();
			break;
		case R.id.layout_px:
			checkbox_px.toggle();
			break;
		// Closes each dropdown that is visible and hides the cover.
		case R.id.view_cover:
			if (selectListViewFragment_classify != null
					&& selectListViewFragment_classify.isVisible()) {
				ActivityUtil.removeFragment(this,
						selectListViewFragment_classify,
						R.animator.in_toptobuttom, R.animator.out_buttomtotop,
						0, 0);
			}
			if (selectListViewFragment_district != null
					&& selectListViewFragment_district.isVisible()) {
				ActivityUtil.removeFragment(this,
						selectListViewFragment_district,
						R.animator.in_toptobuttom, R.animator.out_buttomtotop,
						0, 0);
			}
			if (selectListViewFragment_sort != null
					&& selectListViewFragment_sort.isVisible()) {
				ActivityUtil.removeFragment(this,
						selectListViewFragment_sort, R.animator.in_toptobuttom,
						R.animator.out_buttomtotop, 0, 0);
			}
			view_cover.setVisibility(View.GONE);
			break;
		case R.id.img_title_left:
			this.finish();
			break;
		case R.id.img_title_right:
			// Opens the search dialog unless it is already showing; OK stores the trimmed text as
			// name, clears the list, updates the title and reloads, so empty text clears the
			// search.
			if (editTextDialogFragment != null
					&& !editTextDialogFragment.isVisible()) {
				editTextDialogFragment.strTitle = getString(R.string.input_sjm);
				editTextDialogFragment
						.setOnCallback(new EditTextDialogFragment.OnCallback() {

							@Override
							public boolean onOK(View v, EditText editText) {
								name = editText.getText().toString().trim();
								shopInfo.clear();
								pageInfo = new PageInfo();
								updateUI_tv_title_tv(name);
								getData_near_merchants(false,
										progressDialogFragment, grandcode);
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
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one box unchecks the other two first; each of those calls re-enters this method
		// with false, which closes any open dropdown and hides the cover before the new dropdown
		// opens and the cover is shown again.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.checkbox_lb:
				checkbox_qy.setChecked(false);
				checkbox_px.setChecked(false);
				// Classify and sort are only checked for visibility here, since initUI has built
				// them; district may still be null and is checked for that.
				if (!selectListViewFragment_classify.isVisible()) {
					ActivityUtil.replaceFragment_open(this, R.id.frameLayout,
							selectListViewFragment_classify, false,
							R.animator.in_toptobuttom,
							R.animator.out_buttomtotop, 0, 0);
				}
				break;
			case R.id.checkbox_qy:
				checkbox_lb.setChecked(false);
				checkbox_px.setChecked(false);
				if (selectListViewFragment_district != null
						&& !selectListViewFragment_district.isVisible()) {
					ActivityUtil.replaceFragment_open(this, R.id.frameLayout,
							selectListViewFragment_district, false,
							R.animator.in_toptobuttom,
							R.animator.out_buttomtotop, 0, 0);
				}
				break;
			case R.id.checkbox_px:
				checkbox_qy.setChecked(false);
				checkbox_lb.setChecked(false);
				if (!selectListViewFragment_sort.isVisible()) {
					ActivityUtil.replaceFragment_open(this, R.id.frameLayout,
							selectListViewFragment_sort, false,
							R.animator.in_toptobuttom,
							R.animator.out_buttomtotop, 0, 0);
				}
				break;
			default:
				break;
			}
			if (view_cover.getVisibility() != View.VISIBLE) {
				view_cover.setVisibility(View.VISIBLE);
			}
		} else {
			if (selectListViewFragment_classify != null
					&& selectListViewFragment_classify.isVisible()) {
				ActivityUtil.removeFragment(this,
						selectListViewFragment_classify,
						R.animator.in_toptobuttom, R.animator.out_buttomtotop,
						0, 0);
			}
			if (selectListViewFragment_district != null
					&& selectListViewFragment_district.isVisible()) {
				ActivityUtil.removeFragment(this,
						selectListViewFragment_district,
						R.animator.in_toptobuttom, R.animator.out_buttomtotop,
						0, 0);
			}
			if (selectListViewFragment_sort != null
					&& selectListViewFragment_sort.isVisible()) {
				ActivityUtil.removeFragment(this, selectListViewFragment_sort,
						R.animator.in_toptobuttom, R.animator.out_buttomtotop,
						0, 0);
			}
			view_cover.setVisibility(View.GONE);
		}

	}

	/**
	 * 刷新回调
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull loads the next page with ifBottomAdd true, so the reply ends with a toast or a
		// list update and then stops the refresh indicator.
		getData_near_merchants(true, progressDialogFragment, grandcode);
	}

	/**
	 * 获取附近商家 Handler
	 *
	 */
	public class Near_merchants_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		/**
		 * The callback is set in the constructor, so it is in place before the response comes
		 * back.
		 */
		public Near_merchants_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					// DataUtil fills shopInfo_crt from the data key and pageInfo_crt from the
					// paging key; arg1 then reads 0 for rows added, 1 for no rows and 2 for a
					// parse failure.
					ArrayList<ShopInfo> shopInfo_crt = null;
					Type type = new TypeToken<ArrayList<ShopInfo>>() {
					}.getType();
					PageInfo pageInfo_crt = new PageInfo();
					try {
						shopInfo_crt = (ArrayList<ShopInfo>) DataUtil
								.getInstance().getArrayPageInfo(data, "data",
										type, "paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					// Both branches append to shopInfo. Without the shopInfo.clear() that every
					// filter change, search and reselect does first, a fresh query would pile its
					// rows onto the old ones. A parse failure leaves shopInfo_crt null and is
					// reported with arg1 = 2.
					if (shopInfo_crt != null && shopInfo_crt.size() > 0) {
						if (ifBottomAdd) {
							// Copying the server's page into pageInfo is what makes the next pull
							// ask for the page after it.
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							shopInfo.addAll(shopInfo_crt);
						} else {
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							shopInfo.addAll(shopInfo_crt);
						}
					} else if (msg.arg1 != 2) {
						// 没有更多数据
						msg.arg1 = 1;
					}
					// The message kind follows the request kind; the first-load kind only redraws
					// the list and does not look at arg1.
					if (ifBottomAdd) {
						msg.what = ShopsActivityHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					} else {
						msg.what = ShopsActivityHandler.UPDATE_LISTVIEW;
					}
					ShopsFinalActivity.this.handler.sendMessage(msg);
					return false;
				}
			});
		}

	}

	/**
	 * 获取当前城市下区域 Handler
	 *
	 */
	public class Address_cityofdistrict_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Address_cityofdistrict_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					// Turns each District into a dropdown item, with districtid as its id and
					// districtname as its title, and appends it to item_data_info_districts.
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					ArrayList<District> districts = null;
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<District>>() {
					}.getType();
					try {
						districts = (ArrayList<District>) gson.fromJson(data,
								type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A parse failure or an empty reply sends no message, so the district dropdown
					// is never built.
					if (districts != null && districts.size() > 0) {
						for (int i = 0; i < districts.size(); i++) {
							Item_data_info item_data_info = new Item_data_info();
							item_data_info.setId(districts.get(i)
									.getDistrictid());
							item_data_info.setTitel(districts.get(i)
									.getDistrictname());
							item_data_info_districts.add(item_data_info);
						}
						msg.what = ShopsActivityHandler.INIT_SELECTLISTVIEWFRAGMENT_DISTRICT;
						ShopsFinalActivity.this.handler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}

	public class AD_current_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		/**
		 * Gives the base handler the activity's progress dialog and parses the reply as a single
		 * AD.
		 */
		public AD_current_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(ShopsFinalActivity.this.progressDialogFragment);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					AD ad = null;
					Gson gson = new Gson();
					ad = gson.fromJson(data, AD.class);
					// Each parsed ad is added to adList and triggers initUI_viewpager, which
					// builds a new header from the ads gathered so far.
					if (ad != null) {
						adList.add(ad);
						ShopsFinalActivity.this.handler.sendEmptyMessage(ShopsActivityHandler.AD_CURRENT_SUCCESS);
					}
					return false;
				}
			});
		}
	}

	private ScheduledExecutorService scheduledExecutorService;
	// 切换当前显示的图片
	private Handler handler1 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			viewpager
					.setCurrentItem((viewpager.getCurrentItem() + 1)
							% adViewPagerAdapter.getCount());
		};
	};

	/**
	 * Runs on the executor's thread and only posts to handler1, which changes the page on the main
	 * thread.
	 */
	private class ViewPagerTask implements Runnable {

		boolean running = true;

		public ViewPagerTask() {
		}

		public void run() {
			if (running) {
				handler1.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	}

	/**
	 * Created in onCreate on the main thread, so the list, the pager and the dropdowns are changed
	 * on that thread; the four codes name the replies it acts on.
	 */
	private class ShopsActivityHandler extends Handler {
		public static final int AD_CURRENT_SUCCESS = 0x01;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 0x02;
		public static final int UPDATE_LISTVIEW = 0x03;
		public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 0x04;

		public ShopsActivityHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case AD_CURRENT_SUCCESS:
				initUI_viewpager();
				break;
			case INIT_SELECTLISTVIEWFRAGMENT_DISTRICT:
				initUI_selectListViewFragment_district();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				// arg1 2 shows the load-failure toast and arg1 1 the no-more-data toast; otherwise
				// the list is redrawn.
				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(mainApplication,
							getString(R.string.app_data_load_fail),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(mainApplication,
							getString(R.string.app_list_noMoreData),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					shopsListViewAdapter.notifyDataSetChanged();
				}
				// Runs in every pull case, so the pull indicator stops even when the load failed
				// or found no more rows.
				listView_shops.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW:
				shopsListViewAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
}
