/*
 * Hosts three topic lists that share one container and are switched by a three-button radio group:
 * ranked, newest and nearby. Each list fragment is created the first time its button is chosen, or
 * for the newest list in initUI, and is then kept in a field for reuse. The title bar's left
 * button finishes the activity, and its right button opens the add screen for a result. When that
 * screen returns, the returned topic is inserted into every list created so far; if no topic comes
 * back, each of those lists is cleared and reloaded. The fragments read titelCustom,
 * editTextDialogFragment and progressDialogFragment from this activity.
 */
package com.beltevan.qingyu.gkht;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.Topic;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

public class GKHTsFinalActivity extends BaseFinalActivity implements
		View.OnClickListener {
	/**
	 * Created in onCreate; its handleMessage only logs msg.what.
	 */
	private RootHandler handler;
	private RadioButton rb2;
	private RadioButton rb1;
	private RadioGroup rg;
	private RadioButton rb3;

	public TitelCustom titelCustom;

	/**
	 * Each stays null until first needed and is then reused instead of recreated; onActivityResult
	 * skips any that are still null.
	 */
	public GKHTsFragment gkhtsFragment_rm;
	public GKHTsFragment gkhtsFragment_zx;
	public GKHTsFragment gkhtsFragment_fj;

	/**
	 * One dialog shared by all three fragments' search button; created at the end of initUI.
	 */
	public EditTextDialogFragment editTextDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gkht);

		handler = new RootHandler();
		mainApplication.logUtil.d("onCreate");

		initUI();
	}

	@Override
	public void onBackPressed() {
		mainApplication.logUtil.d("onBackPressed");

		// Back press ends the screen the same way as the title's left button: through
		// mainApplication with RESULT_OK.
		mainApplication.finishActivity(GKHTsFinalActivity.this, RESULT_OK, 0,
				null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and only the add screen's request code is matched.
		if (resultCode == RESULT_OK) {
			Topic topic_crt;
			switch (requestCode) {
			case GKHTAddFinalActivity.requestCode:
				topic_crt = (Topic) data.getSerializableExtra(Topic.class
						.getName());
				if (topic_crt != null) {
					if (gkhtsFragment_rm != null) {
						// The ranked list appends the new topic at the end, while the other two
						// insert it at index 0. Only a visible fragment's adapter is notified
						// here.
						gkhtsFragment_rm.topics.add(topic_crt);
						if (gkhtsFragment_rm.isVisible()) {
							gkhtsFragment_rm.gkhtListViewAdapter
									.notifyDataSetChanged();
						}
					}

					if (gkhtsFragment_zx != null) {
						gkhtsFragment_zx.topics.add(0, topic_crt);
						if (gkhtsFragment_zx.isVisible()) {
							gkhtsFragment_zx.gkhtListViewAdapter
									.notifyDataSetChanged();
						}
					}

					if (gkhtsFragment_fj != null) {
						gkhtsFragment_fj.topics.add(0, topic_crt);
						if (gkhtsFragment_fj.isVisible()) {
							gkhtsFragment_fj.gkhtListViewAdapter
									.notifyDataSetChanged();
						}
					}
				} else {
					// No topic came back, so every created list gets a fresh PageInfo and an empty
					// list before reloading. The next request's page is then computed from the new
					// PageInfo.
					if (gkhtsFragment_rm != null) {
						gkhtsFragment_rm.pageInfo = new PageInfo();
						gkhtsFragment_rm.topics.clear();
						gkhtsFragment_rm.getData_topic_lists(false, false,
								progressDialogFragment);
					}

					if (gkhtsFragment_zx != null) {
						gkhtsFragment_zx.pageInfo = new PageInfo();
						gkhtsFragment_zx.topics.clear();
						gkhtsFragment_zx.getData_topic_lists(false, false,
								progressDialogFragment);
					}

					if (gkhtsFragment_fj != null) {
						gkhtsFragment_fj.pageInfo = new PageInfo();
						gkhtsFragment_fj.topics.clear();
						gkhtsFragment_fj.getData_topic_lists(false, false,
								progressDialogFragment);
					}
				}
				break;
			}
		}
	}

	private void initUI() {
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		rg = (RadioGroup) findViewById(R.id.rg);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mainApplication.logUtil.d("setOnCheckedChangeListener");
				switch (checkedId) {
				case R.id.rb1:
					mainApplication.logUtil.d("checkedId==rb1");
					mainApplication.logUtil.d("gkhtsFragment_rm:"
							+ gkhtsFragment_rm);
					// The same lazy create-then-reuse step is repeated for rb2 with TIME and for
					// rb3 with NEAR.
					if (gkhtsFragment_rm == null) {
						gkhtsFragment_rm = new GKHTsFragment(
								GKHTsFragment.GRADENUMBER);
					}
					ActivityUtil.replaceFragment_open(GKHTsFinalActivity.this,
							R.id.layout_show, gkhtsFragment_rm, false);
					break;
				case R.id.rb2:
					mainApplication.logUtil.d("checkedId==rb2");
					mainApplication.logUtil.d("gkhtsFragment_zx:"
							+ gkhtsFragment_zx);
					if (gkhtsFragment_zx == null) {
						gkhtsFragment_zx = new GKHTsFragment(
								GKHTsFragment.TIME);
					}
					ActivityUtil.replaceFragment_open(GKHTsFinalActivity.this,
							R.id.layout_show, gkhtsFragment_zx, false);
					break;
				case R.id.rb3:
					mainApplication.logUtil.d("checkedId==rb3");
					mainApplication.logUtil.d("gkhtsFragment_fj:"
							+ gkhtsFragment_fj);
					if (gkhtsFragment_fj == null) {
						gkhtsFragment_fj = new GKHTsFragment(GKHTsFragment.NEAR);
					}
					ActivityUtil.replaceFragment_open(GKHTsFinalActivity.this,
							R.id.layout_show, gkhtsFragment_fj, false);
					break;
				default:
					break;
				}
			}
		});

		/**
		 * 默认显示按时间排序的话题
		 */
		if (gkhtsFragment_zx == null) {
			gkhtsFragment_zx = new GKHTsFragment(GKHTsFragment.TIME);
		}
		// This first load is done directly and does not go through the radio listener, so it shows
		// the newest list whatever button the layout starts with checked.
		ActivityUtil.replaceFragment_open(GKHTsFinalActivity.this,
				R.id.layout_show, gkhtsFragment_zx, false);

		editTextDialogFragment = new EditTextDialogFragment();
	}

	/**
	 * Builds the title from fx_gkht plus the search term in brackets. For example, a search of
	 * "abc" gives the base title followed by "(abc)". A null or empty search shows the base title
	 * alone.
	 */
	public void updateUI_tv_title_tv(String search) {
		String titelName_show = getResources().getString(R.string.fx_gkht);
		if (search != null && !"".equals(search)) {
			titelName_show = String.format(titelName_show + "(%1$s)", search);
		}
		titelCustom.tv_title_tv.setText(titelName_show);
	}

	private void updateUI() {

	}

	@Override
	public void onClick(View v) {
		Bundle bundleStart;
		switch (v.getId()) {
		case R.id.img_title_left:
			mainApplication.finishActivity(GKHTsFinalActivity.this, RESULT_OK,
					0, null);
			break;
		case R.id.img_title_right:// 发布话题
			bundleStart = new Bundle();
			// The add screen receives its title text in the bundle, keyed by the string resource
			// R.string.title.
			bundleStart.putString(getString(R.string.title),
					getString(R.string.fx_fbht));
			// The request code passed here is the one onActivityResult matches, so the new topic
			// reaches the lists.
			mainApplication.startActivityForResult(GKHTsFinalActivity.this,
					GKHTAddFinalActivity.class, RESULT_OK, GKHTAddFinalActivity.requestCode, bundleStart);
			break;
		default:
			break;
		}
	}

	private class RootHandler extends Handler {
		public static final int UPDATE_UI = 5;

		@Override
		public void handleMessage(Message msg) {

			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			default:
				return;
			}
		}
	}
}
