/*
 * Robolectric tests for the discover tab's nearby feeds, run against an in-process server whose
 * Store they seed directly. The helpers add users with a last location, add posts to a named feed
 * list, open a discover row after switching to that tab, and read list rows by rendering each
 * adapter row afresh. They also hand a finished screen's result back and press the latest dialog's
 * positive button. Each test seeds under the store's lock, logs in, waits for the asynchronous
 * loads to show the expected rows, then adds or deletes through the screens and checks both the
 * rows and the store.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.qyb.QYBAddFinalActivity;
import com.beltevan.qingyu.qyb.QYBInfoActivity;
import com.beltevan.qingyu.qyb.QYBsFinalActivity;
import com.beltevan.qingyu.server.FeedsApi;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.tl.TLAddFinalActivity;
import com.beltevan.qingyu.tl.TLsActivity;
import com.beltevan.qingyu.view.activity.DGAddFinalActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.activity.YYYFinalActivity;
import com.beltevan.qingyu.xy.XYInfoActivity;
import com.beltevan.qingyu.xy.XYsFinalActivity;
import com.beltevan.qingyu.xz.XZActivity;
import com.beltevan.qingyu.xz.XZInfoActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The discover tab's feeds: circles, XY and XZ posts, TL posts, drafts, the shake.
 */
public class DiscoverFeedsTest extends AppTestBase {

	/** A user the server knows, last seen at the given place. */
	private static Store.User user(String name, int sex, double lat, double lng) {
		Store.User user = new Store.User();
		user.phone = AccountTest.newPhone();
		user.password = "secret1";
		user.name = name;
		user.sex = sex;
		user.birthday = "1990-05-01";
		// Writes go through server.store's monitor, the same lock the tests take when they read
		// the store back. The location is put after add and keyed by the uid the user then
		// carries.
		synchronized (server.store) {
			server.store.add(user);
			server.store.locations.put(user.uid, new double[] {lat, lng});
		}
		return user;
	}

	/** A post that another user made earlier. */
	private static Store.Post post(String feed, Store.User by, String title, int type) {
		Store.Post post = new Store.Post();
		post.uid = by.uid;
		post.title = title;
		post.content = title + "的内容";
		post.type = type;
		post.members.add(by.uid);
		synchronized (server.store) {
			// The id and the time, in whole seconds since the epoch, are set under the lock
			// together with the insert. The feed argument must name a list the store already
			// holds, because the result of get is added to directly.
			post.id = server.store.newPostId();
			post.time = System.currentTimeMillis() / 1000;
			server.store.feeds.get(feed).add(post);
		}
		return post;
	}

	/** Opens a row of the discover tab. */
	private static <T extends Activity> T discover(MainFinalActivity main, int row, Class<T> screen) {
		// Switching to the discover tab and idling the main looper lets the tab's view show before
		// its row is clicked.
		main.findViewById(R.id.radio_fx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(row).performClick();
		return next(main, screen);
	}

	/** What a list row shows in one of its views. */
	private static String shown(ListView list, int position, int id) {
		// A null convertView makes the adapter inflate a new row, so the text comes from the
		// adapter's data without the list having to be laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text each row of a list shows in one of its views. */
	private static List<String> shown(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// Positions run over the adapter's whole count, header views included; rows further down
		// skips the headers.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(shown(list, i, id));
		}
		return texts;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void result(Activity from, Activity finished) {
		// The finished screen's own intent stands in for the request intent, and its result code
		// and data are what it set before finishing. The starter receives them as an activity
		// result.
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static void confirm() {
		// Fails with a NullPointerException if no alert dialog has been shown, because
		// getLatestAlertDialog then returns nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void tlShowsMenAndWomenApartAddsDeletesAndOpensTheProfile() {
		// Both posters are 0.01° of latitude from 王强 (39.91 and 39.92 against 39.90). The man's
		// post belongs in the men's list and the woman's in the women's.
		Store.User man = user("张伟", 0, 39.91, 116.40);
		Store.User woman = user("李娜", 1, 39.92, 116.40);
		post("tong", man, "周末爬山", 0);
		post("tong", woman, "一起看电影", 0);
		Store.User me = user("王强", 0, 39.90, 116.40);
		TLsActivity tls = discover(ContactsTest.logIn(me), R.id.tbr_tl, TLsActivity.class);

		ListView men = tls.tlsFragment_nan.pullToRefreshListView_tls.getRefreshableView();
		waitUntil(() -> shown(men, R.id.tv_titel).contains("周末爬山"));
		assertFalse(shown(men, R.id.tv_titel).contains("一起看电影"));
		int row = shown(men, R.id.tv_titel).indexOf("周末爬山");
		// 0.01° of latitude is about 111.2 km × 0.01 ≈ 1.11 km, the distance from 王强 at 39.90 to
		// 张伟 at 39.91 on the same longitude.
		assertEquals("1.11km", shown(men, row, R.id.tv_jl));
		// Another user's post keeps its delete control invisible.
		assertEquals(View.INVISIBLE, men.getAdapter().getView(row, null, men).findViewById(R.id.tv_del).getVisibility());
		men.performItemClick(null, row, row);
		UserInfoFinalActivity profile = next(tls, UserInfoFinalActivity.class);
		waitUntil(() -> "张伟".equals(ContactsTest.text(profile, R.id.tv_name)));

		tls.findViewById(R.id.rb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView women = tls.tlsFragment_nv.pullToRefreshListView_tls.getRefreshableView();
		waitUntil(() -> shown(women, R.id.tv_titel).contains("一起看电影"));
		assertFalse(shown(women, R.id.tv_titel).contains("周末爬山"));
		// The test returns to the men's tab before adding, since 王强 is sex 0 and the men's list is
		// where his new post is checked.
		tls.findViewById(R.id.rb1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		((TitelCustom) tls.findViewById(R.id.titelCustom)).img_title_right.performClick();
		TLAddFinalActivity add = next(tls, TLAddFinalActivity.class);
		AccountTest.type(add, R.id.edt_titel, "周五打球");
		AccountTest.type(add, R.id.edt_content, "篮球场见");
		AccountTest.click(add, R.id.tv_title_right);
		waitUntil(add::isFinishing);
		// The add screen's result reaches the list screen by hand. After idling, the new post must
		// already be in the men's list, without waiting for another load.
		result(tls, add);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(men, R.id.tv_titel).contains("周五打球"));

		int mine = shown(men, R.id.tv_titel).indexOf("周五打球");
		// The delete control on his own post's row asks for confirmation first, and confirm
		// presses its positive button.
		men.getAdapter().getView(mine, null, men).findViewById(R.id.tv_del).performClick();
		confirm();
		waitUntil(() -> !shown(men, R.id.tv_titel).contains("周五打球"));
		synchronized (server.store) {
			// The deletion must reach the server: no post by 王强 may remain in the tong feed.
			assertTrue(server.store.feeds.get("tong").stream().noneMatch(p -> p.uid == me.uid));
		}
	}

	/** Shakes the device: the accelerometer reads past the app's threshold on one axis. */
	private static void shake(Activity screen) {
		// The event goes to whatever listeners the screen registered with the shadow
		// SensorManager, so the screen must already be set up and listening. The sensor used is
		// the accelerometer that openShake ensures exists.
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {19f, 9.8f, 0f}).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
	}

	private static YYYFinalActivity openShake(Store.User user) {
		// Robolectric's SensorManager may have no accelerometer, so one is added before the screen
		// opens and it has a sensor to listen to. The null check stops a second call from adding
		// another.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		return discover(ContactsTest.logIn(user), R.id.tbr_yyy, YYYFinalActivity.class);
	}

	@Test
	public void aShakeFindsWhoShookInTheSameMinuteAndOpensTheirProfile() {
		// 赵敏 shakes first and alone, so she gets the no-users toast and no list.
		Store.User other = user("赵敏", 1, 39.90, 116.41);
		YYYFinalActivity first = openShake(other);
		shake(first);
		waitUntil(() -> first.getString(R.string.yyy_not_users).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, first.findViewById(R.id.listView_users).getVisibility());

		// 周杰 shakes next in the same test, within the same minute as 赵敏, and his list must show
		// her alone.
		Store.User me = user("周杰", 0, 39.90, 116.40);
		YYYFinalActivity yyy = openShake(me);
		shake(yyy);
		ListView users = (ListView) yyy.findViewById(R.id.listView_users);
		waitUntil(() -> users.getVisibility() == View.VISIBLE);
		assertEquals(List.of("赵敏"), shown(users, R.id.tv_name));
		// 0.01° of longitude at latitude 39.90 is about 111.32 km × cos 39.90° × 0.01 ≈ 0.85 km,
		// the distance between 赵敏 at 116.41 and 周杰 at 116.40.
		assertEquals("0.85km", shown(users, 0, R.id.tv_jl));

		users.performItemClick(null, 0, 0);
		UserInfoFinalActivity profile = next(yyy, UserInfoFinalActivity.class);
		waitUntil(() -> "赵敏".equals(ContactsTest.text(profile, R.id.tv_name)));
	}

	/** Picks a row of the bottom list dialog that a screen shows (filters, keep the draft or not). */
	private static void pick(int row) {
		// Idling first lets the dialog show, and idling afterwards lets the screen act on the
		// chosen row.
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		choices.performItemClick(choices.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void xyFiltersBySexAddsThroughTheAddScreenAndDeletes() {
		// All three users stand at the same place, so distance plays no part and only the sex
		// filter decides what is shown.
		Store.User man = user("孙斌", 0, 30.10, 120.10);
		Store.User woman = user("钱琳", 1, 30.10, 120.10);
		post("fate", man, "想去看海", 0);
		post("fate", woman, "想学做饭", 0);
		Store.User me = user("吴昊", 0, 30.10, 120.10);
		XYsFinalActivity xys = discover(ContactsTest.logIn(me), R.id.tbr_xy, XYsFinalActivity.class);
		ListView list = xys.pullToRefreshListView_xys.getRefreshableView();
		waitUntil(() -> shown(list, R.id.tv_conten).containsAll(List.of("想去看海的内容", "想学做饭的内容")));

		// The second title button opens the filter list. Its row 2 must leave only 钱琳's post, she
		// being sex 1.
		xys.titelCustom.img2_title_right.performClick();
		pick(2);
		waitUntil(() -> shown(list, R.id.tv_conten).contains("想学做饭的内容"));
		assertFalse(shown(list, R.id.tv_conten).contains("想去看海的内容"));

		xys.titelCustom.img_title_right.performClick();
		DGAddFinalActivity add = next(xys, DGAddFinalActivity.class);
		AccountTest.type(add, R.id.edt_titel, "想养一只猫");
		AccountTest.type(add, R.id.edt_content, "橘猫最好");
		AccountTest.click(add, R.id.tv_title_right);
		waitUntil(add::isFinishing);
		result(xys, add);
		// Straight after the result, the new post is at the top of the list. Being 吴昊's own, it
		// shows its delete control.
		assertEquals("橘猫最好", shown(list, 0, R.id.tv_conten));
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_del).getVisibility());

		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_del).performClick();
		confirm();
		waitUntil(() -> !shown(list, R.id.tv_conten).contains("橘猫最好"));
		synchronized (server.store) {
			assertTrue(server.store.feeds.get("fate").stream().noneMatch(p -> p.uid == me.uid));
		}
	}

	@Test
	public void theAddScreenKeepsADraftPerKindOfPost() {
		MainFinalActivity main = ContactsTest.logIn(user("郑洁", 1, 30.10, 120.10));
		XYsFinalActivity xys = discover(main, R.id.tbr_xy, XYsFinalActivity.class);
		xys.titelCustom.img_title_right.performClick();
		DGAddFinalActivity add = next(xys, DGAddFinalActivity.class);
		AccountTest.type(add, R.id.edt_titel, "想去旅行");
		AccountTest.type(add, R.id.edt_content, "去云南");
		// Turning the switch on makes its state part of the draft too. Leaving by the left title
		// button offers the dialog whose row 0 keeps the draft and closes the screen.
		AccountTest.click(add, R.id.sb);
		AccountTest.click(add, R.id.tv_title_left);
		pick(0);
		assertTrue(add.isFinishing());

		xys.titelCustom.img_title_right.performClick();
		// Reopening the add screen from the XY list restores the title, the content and the
		// switch.
		DGAddFinalActivity again = next(xys, DGAddFinalActivity.class);
		assertEquals("想去旅行", ((TextView) again.findViewById(R.id.edt_titel)).getText().toString());
		assertEquals("去云南", ((TextView) again.findViewById(R.id.edt_content)).getText().toString());
		assertTrue(((SwitchButton) again.findViewById(R.id.sb)).isChecked());

		// The same add screen opened from the XZ screen starts empty, so the draft kept for XY
		// does not carry over to this kind.
		XZActivity xz = discover(main, R.id.tbr_cz, XZActivity.class);
		xz.titelCustom.img_title_right.performClick();
		DGAddFinalActivity other = next(xz, DGAddFinalActivity.class);
		assertEquals("", ((TextView) other.findViewById(R.id.edt_titel)).getText().toString());
	}

	@Test
	public void xzShowsItsThreeKindsInTabsAddsAndDeletes() {
		// The three posts have types 0, 1 and 2. The default tab (xw) must show type 1, rb1's tab
		// (xr) type 0 and rb3's tab (rl) type 2.
		Store.User someone = user("冯磊", 0, 31.20, 121.40);
		post("looking", someone, "寻找老同学", 0);
		post("looking", someone, "丢失钥匙", 1);
		post("looking", someone, "捡到钱包", 2);
		Store.User me = user("陈静", 1, 31.20, 121.40);
		XZActivity xz = discover(ContactsTest.logIn(me), R.id.tbr_cz, XZActivity.class);
		ListView things = xz.gkhtsFragment_xw.pullToRefreshListView_xz.getRefreshableView();
		waitUntil(() -> shown(things, R.id.tv_title).contains("丢失钥匙"));
		assertFalse(shown(things, R.id.tv_title).contains("寻找老同学"));

		xz.findViewById(R.id.rb1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView people = xz.gkhtsFragment_xr.pullToRefreshListView_xz.getRefreshableView();
		waitUntil(() -> shown(people, R.id.tv_title).contains("寻找老同学"));
		assertFalse(shown(people, R.id.tv_title).contains("丢失钥匙"));
		xz.findViewById(R.id.rb3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView claims = xz.gkhtsFragment_rl.pullToRefreshListView_xz.getRefreshableView();
		waitUntil(() -> shown(claims, R.id.tv_title).contains("捡到钱包"));
		assertFalse(shown(claims, R.id.tv_title).contains("丢失钥匙"));
		xz.findViewById(R.id.rb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> shown(things, R.id.tv_title).contains("丢失钥匙")); // reloaded on showing again

		xz.titelCustom.img_title_right.performClick();
		DGAddFinalActivity add = next(xz, DGAddFinalActivity.class);
		// Opened from the default tab, the add screen carries that tab's title.
		assertEquals(add.getString(R.string.fx_fbxw), ((TitelCustom) add.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		AccountTest.type(add, R.id.edt_titel, "丢了一把伞");
		AccountTest.type(add, R.id.edt_content, "在地铁站");
		AccountTest.click(add, R.id.tv_title_right);
		waitUntil(add::isFinishing);
		result(xz, add);
		// The list must be exactly the new post followed by 丢失钥匙: the new post lands in the shown
		// tab, above the older one.
		waitUntil(() -> shown(things, R.id.tv_title).equals(List.of("丢了一把伞", "丢失钥匙")));
		things.getAdapter().getView(0, null, things).findViewById(R.id.tv_del).performClick();
		confirm();
		waitUntil(() -> shown(things, R.id.tv_title).equals(List.of("丢失钥匙")));
		synchronized (server.store) {
			assertTrue(server.store.feeds.get("looking").stream().noneMatch(p -> p.uid == me.uid));
		}
	}

	/** The texts that the rows under a list's headers show in one of their views. */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// Starting after the header views makes index 0 of the result the first real row. Footer
		// views, if any, are still counted.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			texts.add(shown(list, i, id));
		}
		return texts;
	}

	@Test
	public void circlesNearMineMadeJoinedPostedInAndDeleted() {
		// 读书会's maker is 0.01° of longitude from 韩梅, about 1.03 km at latitude 22.54. 跑步团's maker
		// is also 0.06° of latitude off, about 6.75 km, and the near list must show the nearer one
		// first. 韩梅's own 旧圈 belongs in the mine list.
		Store.User maker = user("蒋文", 1, 22.540, 114.050);
		Store.Post books = post("love", maker, "读书会", 0);
		post("love", user("沈涛", 0, 22.600, 114.050), "跑步团", 0);
		FeedsApi.Comment welcome = new FeedsApi.Comment();
		welcome.uid = maker.uid;
		welcome.contents = "欢迎";
		synchronized (server.store) {
			welcome.contentsid = server.store.newPostId();
			// The welcome comment is a minute old, so 韩梅's later comment goes above it.
			welcome.time = System.currentTimeMillis() / 1000 - 60;
			books.comments.add(welcome);
		}
		Store.User me = user("韩梅", 1, 22.540, 114.060);
		post("love", me, "旧圈", 0);
		QYBsFinalActivity qybs = discover(ContactsTest.logIn(me), R.id.tbr_qyb, QYBsFinalActivity.class);
		ListView near = (ListView) qybs.findViewById(R.id.listView_qyb);
		ListView mine = (ListView) qybs.findViewById(R.id.listView_qyb_my);
		waitUntil(() -> shown(near, R.id.tv_name).containsAll(List.of("读书会", "跑步团")));
		assertTrue(shown(near, R.id.tv_name).indexOf("读书会") < shown(near, R.id.tv_name).indexOf("跑步团"));
		waitUntil(() -> shown(mine, R.id.tv_name).equals(List.of("旧圈")));

		qybs.titelCustom.img_title_right.performClick();
		QYBAddFinalActivity add = next(qybs, QYBAddFinalActivity.class);
		AccountTest.type(add, R.id.edt_titel, "摄影圈");
		AccountTest.type(add, R.id.edt_content, "周末一起拍照");
		AccountTest.click(add, R.id.tv_title_right);
		waitUntil(add::isFinishing);
		result(qybs, add);
		// The new circle heads the mine list straight after the result.
		assertEquals(List.of("摄影圈", "旧圈"), shown(mine, R.id.tv_name));
		// the second row's view, recycled for the first, deletes the first
		mine.getAdapter().getView(0, mine.getAdapter().getView(1, null, mine), mine).findViewById(R.id.tv_del).performClick();
		confirm();
		waitUntil(() -> shown(mine, R.id.tv_name).equals(List.of("旧圈")));

		int row = shown(near, R.id.tv_name).indexOf("读书会");
		near.performItemClick(null, row, row);
		QYBInfoActivity circle = next(qybs, QYBInfoActivity.class);
		ListView posts = ((PullToRefreshListView) circle.findViewById(R.id.pullToRefreshListView_comments)).getRefreshableView();
		// A member count of 1, the maker alone, shows the page has loaded. The second bottom bar
		// holding lyt_bt2 shows before joining; after joining it hides and the first bar, with the
		// input, appears.
		waitUntil(() -> "1".equals(((TextView) circle.findViewById(R.id.tv_members)).getText().toString()));
		assertEquals("蒋文", ((TextView) circle.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, circle.findViewById(R.id.layout_qyb_buttom2).getVisibility());
		AccountTest.click(circle, R.id.lyt_bt2);
		waitUntil(() -> circle.findViewById(R.id.layout_qyb_buttom).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, circle.findViewById(R.id.layout_qyb_buttom2).getVisibility());

		AccountTest.type(circle, R.id.et_speak, "大家好");
		AccountTest.click(circle, R.id.bt_send);
		// The rows skip the page's header, and the newer comment comes first.
		waitUntil(() -> rows(posts, R.id.tv_content).equals(List.of("大家好", "欢迎")));
		assertEquals("韩梅", rows(posts, R.id.tv_name).get(0));
		assertFalse(rows(posts, R.id.tv_time).get(0).isEmpty());
		synchronized (server.store) {
			// Joining appended 韩梅 to the circle's members after the maker.
			assertEquals(List.of(maker.uid, me.uid), new ArrayList<>(books.members));
		}
		longPress(posts, 1); // another's comment offers nothing
		int first = posts.getHeaderViewsCount();
		// its row's view, recycled for mine, offers to delete mine
		posts.getAdapter().getView(first, posts.getChildAt(first + 1), posts).performLongClick();
		confirm();
		waitUntil(() -> rows(posts, R.id.tv_content).equals(List.of("欢迎")));

		circle.onBackPressed();
		result(qybs, circle);
		// Back from the page, the joined circle moves into the mine list ahead of 旧圈 and out of
		// the near list.
		assertEquals(List.of("读书会", "旧圈"), shown(mine, R.id.tv_name));
		assertFalse(shown(near, R.id.tv_name).contains("读书会"));
	}

	@Test
	public void nearbyCirclesComeAPageAtATime() {
		Store.User maker = user("杨光", 0, 23.10, 113.30);
		// Eleven circles stand at the same place. The first load shows ten, and pulling the scroll
		// view up loads the rest.
		for (int i = 0; i < 11; i++) {
			post("love", maker, "圈子" + i, 0);
		}
		QYBsFinalActivity qybs = discover(ContactsTest.logIn(user("朱丽", 1, 23.10, 113.30)), R.id.tbr_qyb,
				QYBsFinalActivity.class);
		ListView near = (ListView) qybs.findViewById(R.id.listView_qyb);
		waitUntil(() -> near.getAdapter().getCount() == 10);
		ContactsTest.pullUp((PullToRefreshScrollView) qybs.findViewById(R.id.sv));
		waitUntil(() -> near.getAdapter().getCount() > 10);
		assertTrue(shown(near, R.id.tv_name).containsAll(List.of("圈子0", "圈子10")));
		// A name set as large as the row count means no circle is shown twice across the two
		// pages.
		assertEquals(near.getAdapter().getCount(), new java.util.HashSet<>(shown(near, R.id.tv_name)).size());
	}

	/** A long press on a row under the list's headers, as laid out on the screen. */
	private static void longPress(ListView list, int row) {
		// Measuring and laying out the list at 480 × 4000 px makes it create child views, which
		// getChildAt needs, and the tall height lets these short lists fit whole. The header count
		// is added because the children include the headers.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		list.getChildAt(list.getHeaderViewsCount() + row).performLongClick();
	}

	/** On an entry's page: shows the entry and its comment, adds one, and deletes it again. */
	private static void commentOnThePage(Activity page, ListView comments, String title) {
		// The page first shows only the comment by its poster 蔡明, as seeded by commented.
		waitUntil(() -> rows(comments, R.id.tv_content).equals(List.of("有人一起吗")));
		assertEquals(title, ((TextView) page.findViewById(R.id.tv_titel)).getText().toString());
		assertEquals("蔡明", rows(comments, R.id.tv_name).get(0));
		AccountTest.type(page, R.id.et_speak, "算我一个");
		AccountTest.click(page, R.id.bt_send);
		waitUntil(() -> rows(comments, R.id.tv_content).equals(List.of("算我一个", "有人一起吗")));
		// A long press on another's comment (row 1) must leave no alert dialog showing. On one's
		// own (row 0) it asks to delete, and confirm accepts.
		longPress(comments, 1);
		// A dialog from earlier in the test may still be the latest one, so only a dialog that is
		// still showing counts.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		longPress(comments, 0);
		confirm();
		waitUntil(() -> rows(comments, R.id.tv_content).equals(List.of("有人一起吗")));
	}

	/** A post with a comment by its poster, 蔡明. */
	private static Store.Post commented(String feed, String title, int type) {
		// The poster stands where the page tests' users stand, and his name must match what
		// commentOnThePage checks.
		Store.User poster = user("蔡明", 0, 30.10, 120.10);
		Store.Post post = post(feed, poster, title, type);
		FeedsApi.Comment comment = new FeedsApi.Comment();
		comment.uid = poster.uid;
		comment.contents = "有人一起吗";
		synchronized (server.store) {
			comment.contentsid = server.store.newPostId();
			comment.time = System.currentTimeMillis() / 1000;
			post.comments.add(comment);
		}
		return post;
	}

	@Test
	public void anXyPageTakesCommentsAndDeletesOwnOnes() {
		commented("fate", "想去爬黄山", 0);
		XYsFinalActivity xys = discover(ContactsTest.logIn(user("许诺", 1, 30.10, 120.10)), R.id.tbr_xy, XYsFinalActivity.class);
		ListView list = xys.pullToRefreshListView_xys.getRefreshableView();
		waitUntil(() -> shown(list, R.id.tv_conten).contains("想去爬黄山的内容"));
		int row = shown(list, R.id.tv_conten).indexOf("想去爬黄山的内容");
		list.performItemClick(null, row, row);
		XYInfoActivity page = next(xys, XYInfoActivity.class);
		commentOnThePage(page, ((PullToRefreshListView) page.findViewById(R.id.pullToRefreshListView_topics)).getRefreshableView(),
				"想去爬黄山");
	}

	@Test
	public void anXzPageTakesCommentsAndDeletesOwnOnes() {
		// Type 1 is the kind that the XZ screen's default tab lists.
		commented("looking", "寻找一只白猫", 1);
		XZActivity xz = discover(ContactsTest.logIn(user("何静", 1, 30.10, 120.10)), R.id.tbr_cz, XZActivity.class);
		ListView list = xz.gkhtsFragment_xw.pullToRefreshListView_xz.getRefreshableView();
		waitUntil(() -> shown(list, R.id.tv_title).contains("寻找一只白猫"));
		int row = shown(list, R.id.tv_title).indexOf("寻找一只白猫");
		list.performItemClick(null, row, row);
		XZInfoActivity page = next(xz, XZInfoActivity.class);
		commentOnThePage(page, ((PullToRefreshListView) page.findViewById(R.id.pullToRefreshListView_xzs)).getRefreshableView(),
				"寻找一只白猫");
	}
}
