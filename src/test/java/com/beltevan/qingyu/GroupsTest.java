/*
 * Robolectric tests that drive the app's group screens against the in-process server and assert on
 * both the views and `server.store`. Each test takes a fresh latitude from `nextLatitude` and
 * places its users and groups there. It logs in through a faked last known location, then walks
 * tabs, lists, swipe menus, dialogs and for-result intents. Helpers from the other test classes
 * fill dialogs, pick pictures and addresses, and log in. The static `nextLatitude` and the shared
 * store are the only state carried between tests, and the store is read and changed under its own
 * lock where the app's requests may be touching it.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.pojo.db.GroupDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.view.activity.GroupAddFinalActivity;
import com.beltevan.qingyu.view.activity.GroupInfoFinalActivity;
import com.beltevan.qingyu.view.activity.GroupUsersFinalActivity;
import com.beltevan.qingyu.view.activity.GroupsFinalActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.MyGroupsFinalActivity;
import com.beltevan.qingyu.view.activity.NotificationMsgFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The groups from the app's start: nearby groups and my groups, creating a group, a group's
 * screen with joining, leaving and dissolving, its members, and group chat.
 */
public class GroupsTest extends AppTestBase {
	/** Each test stands somewhere else, so the groups of one test are the nearest for it alone. */
	private static double nextLatitude = 20;

	/** A user the server knows, standing at lat, lng. */
	private static Store.User newUser(String name, double lat, double lng) {
		// Registers the user through ContactsTest, then records a position for it in the store's
		// `locations` map, keyed by uid, as a two-element array of latitude then longitude.
		Store.User user = ContactsTest.newUser(name, 0);
		// The store is shared with the server side that answers the app's requests, so the write
		// is made under its monitor.
		synchronized (server.store) {
			server.store.locations.put(user.uid, new double[] {lat, lng});
		}
		return user;
	}

	/** Logs the user in through the login screen, the device standing at lat, lng. */
	private static MainFinalActivity logIn(Store.User user, double lat, double lng) {
		// The fix carries the current time so it counts as recent, and it is installed as the
		// network provider's last known location before login so the app reads this position when
		// it locates the device.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		MainFinalActivity main = ContactsTest.logIn(user);
		// Runs whatever login posted to the main thread, such as reporting the location, before
		// the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A group of the owner's, made at lat, lng, with the members after the owner. */
	private static Store.Group newGroup(Store.User owner, String name, double lat, double lng, Store.User... members) {
		// The introduction is the name plus a fixed suffix, which the nearby-groups test reads
		// back from the row.
		Store.Group group = new Store.Group();
		group.uid = owner.uid;
		group.cg_name = name;
		group.cg_introduction = name + "的介绍";
		group.cg_lat = lat;
		group.cg_lng = lng;
		synchronized (server.store) {
			// Members are appended only after `add`, so they follow the owner in `group.members`,
			// the order later tests assert.
			server.store.add(group);
			for (Store.User member : members) {
				group.members.add(member.uid);
			}
		}
		return group;
	}

	/**
	 * Idling between the two clicks lets the tab's page come up before its row is tapped; the row
	 * tap starts the screen that `next` then picks up.
	 */
	private static void tab(MainFinalActivity main, int radio, int row) {
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(row).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds one event whose down time and event time are both now, with meta state 0, and
	 * recycles it after dispatch since `obtain` draws from a pool.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags the list up from its bottom, as a pull for the next page. */
	private static void pullUp(PullToRefreshListView pull) {
		// Selecting the last row puts the list at its end, which a pull for the next page needs;
		// the gesture is then a down at y 300 and an up at y 100 on the outer pull view.
		ListView list = pull.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		touch(pull, MotionEvent.ACTION_DOWN, 100, 300);
		touch(pull, MotionEvent.ACTION_UP, 100, 100);
	}

	/** Swipes the row left to show its menu, then taps the menu's button. */
	private static void swipeAndTap(ListView list, int position, String button) {
		// `getChildAt` counts only the views on screen, so the adapter position is shifted by the
		// first visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// Drags from x 300 to x 20 at the row's vertical middle in two moves, far enough to open
		// the row's swipe menu.
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 200, y);
		touch(list, MotionEvent.ACTION_MOVE, 20, y);
		touch(list, MotionEvent.ACTION_UP, 20, y);
		// The menu is the row's second child, and a positive horizontal scroll on the row shows it
		// was slid aside to reveal that menu.
		ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
		assertTrue(row.getScrollX() > 0);
		TextView first = (TextView) menu.getChildAt(0);
		assertEquals(button, first.getText().toString());
		first.performClick();
	}

	@Test
	public void nearbyGroupsPageNearestFirstAndMyGroupsDissolveBySwipe() {
		// Post-increment, so the first test stands at latitude 20, the next at 21, and so on.
		double lat = nextLatitude++;
		Store.User owner = newUser("群主甲", lat, 110);
		Store.User me = newUser("我", lat, 110);
		// With i = 1 the group is "附近群12" at lat + 0.12, and with i = 12 it is "附近群1" at lat +
		// 0.01, so the list's nearest-first order is the reverse of creation order.
		for (int i = 1; i <= 12; i++) {
			// 1.1 km, 2.2 km, ... away, made in the reverse order of their distance
			newGroup(owner, "附近群" + (13 - i), lat + (13 - i) * 0.01, 110);
		}
		MainFinalActivity main = logIn(me, lat, 110);
		tab(main, R.id.radio_fx, R.id.tbr_fjqz);
		GroupsFinalActivity nearby = next(main, GroupsFinalActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) nearby.findViewById(R.id.pullToRefreshListView_groups);
		ListView list = pull.getRefreshableView();
		// Only the first page of 10 arrives before the pull; the two farthest groups come with the
		// next page.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		shadowOf(Looper.getMainLooper()).idle();
		View first = list.getChildAt(0);
		assertEquals("附近群1", text(first, R.id.tv_name));
		assertEquals("附近群1的介绍", text(first, R.id.tv_conten));
		// 0.01 degrees of latitude is about 1.11 km, shown with two decimals.
		assertEquals("1.11km", text(first, R.id.tv_jl));
		// Only the owner belongs to these groups, so the count is one out of the limit of 100.
		assertEquals("1/100", text(first, R.id.tv_number));

		pullUp(pull);
		waitUntil(() -> list.getAdapter().getCount() >= 12);
		// Index 11 is the twelfth row, the farthest group, at 0.12 degrees.
		assertEquals("附近群12", ((Group) list.getAdapter().getItem(11)).getCg_name());

		// Both groups are made after the nearby list was loaded, so only the freshly opened "my
		// groups" screen can show them.
		Store.Group mine = newGroup(me, "我的群", lat, 110);
		Store.Group joined = newGroup(owner, "加入的群", lat, 110, me);
		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		ListView groups = (ListView) myGroups.findViewById(R.id.listView_groups);
		waitUntil(() -> groups.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加入的群", text(groups.getChildAt(0), R.id.tv_name));
		// The joined group holds the owner and me, hence 2.
		assertEquals("2/100", text(groups.getChildAt(0), R.id.tv_number));
		swipeAndTap(groups, 1, myGroups.getString(R.string.delete));
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		assertNull(server.store.group(mine.cg_id));
		assertEquals(joined.cg_id, ((Group) groups.getAdapter().getItem(0)).getCg_id());
	}

	/** My groups' "+" opens the screen that creates a group, as the app starts it. */
	private static GroupAddFinalActivity openGroupAdd(MainFinalActivity main) {
		// The "+" starts its screen for a result; Robolectric only records that start, so the
		// screen is built from the recorded intent and brought through its lifecycle by `setup`.
		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		myGroups.findViewById(R.id.img_title_right).performClick();
		Intent toAdd = shadowOf(myGroups).getNextStartedActivityForResult().intent;
		GroupAddFinalActivity add = Robolectric.buildActivity(GroupAddFinalActivity.class, toAdd).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return add;
	}

	@Test
	public void createAGroupWithAnUploadedPictureAtTheDevicesPlaceAndItTopsMyGroups() throws Exception {
		// The user is made at 0, 0 and then has its stored location removed, so any location the
		// store holds afterwards must have come from the app.
		double lat = nextLatitude++;
		Store.User me = newUser("创建者", 0, 0);
		synchronized (server.store) {
			server.store.locations.remove(me.uid);
		}
		MainFinalActivity main = logIn(me, lat, 112.5);
		// The app saves the located address as JSON under "user_addressInfo" in the "user_share"
		// preferences; it is read back here and compared with the faked fix.
		AddressInfo located = new Gson().fromJson(RuntimeEnvironment.getApplication()
				.getSharedPreferences("user_share", Context.MODE_PRIVATE).getString("user_addressInfo", ""), AddressInfo.class);
		assertEquals(lat, located.getLatitude(), 1e-9);
		assertEquals(112.5, MainApplication.getInstance().addressInfo.getLongitude(), 1e-9);
		// Made before the list opens, so the list starts with exactly this one group.
		Store.Group older = newGroup(me, "早先的群", lat, 112.5);

		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		ListView groups = (ListView) myGroups.findViewById(R.id.listView_groups);
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		myGroups.findViewById(R.id.img_title_right).performClick();
		// Unlike `openGroupAdd`, the list screen and its request intent are kept so the creation
		// result can be handed back to it.
		Intent toAdd = shadowOf(myGroups).getNextStartedActivityForResult().intent;
		GroupAddFinalActivity add = Robolectric.buildActivity(GroupAddFinalActivity.class, toAdd).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The address is shown as latitude and longitude with six decimals each; `Locale.ROOT`
		// keeps the decimal point a dot.
		assertEquals(String.format(Locale.ROOT, "%.6f, %.6f", lat, 112.5), text(add.getWindow().getDecorView(), R.id.tv_address));

		// Picking a picture uploads it, which the store counts as one more file.
		int files = server.store.files.size();
		add.findViewById(R.id.tbr_photo).performClick();
		FeedsTest.pickPicture(add);
		waitUntil(() -> server.store.files.size() == files + 1);
		// Waits for the upload's progress dialog to be done before the next tap.
		settled(add.progressDialogFragment);
		add.findViewById(R.id.tbr_groupName).performClick();
		ContactsTest.answer(add, "徒步俱乐部");
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.tbr_presentation).performClick();
		ContactsTest.answer(add, "周末一起爬山");
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.tv_title_right).performClick();
		// Submitting finishes the screen once the server has answered.
		waitUntil(add::isFinishing);
		// Hands the creation result to the list screen as the framework would have.
		shadowOf(myGroups).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, groups.getAdapter().getCount());
		// The new group sits at row 0, above the older one.
		assertEquals("徒步俱乐部", text(groups.getChildAt(0), R.id.tv_name));
		assertEquals("周末一起爬山", text(groups.getChildAt(0), R.id.tv_conten));
		assertEquals(older.cg_id, ((Group) groups.getAdapter().getItem(1)).getCg_id());
		Store.Group made = server.store.group(((Group) groups.getAdapter().getItem(0)).getCg_id());
		assertEquals(me.uid, made.uid);
		assertEquals(lat, made.cg_lat, 1e-9);
		// The store had no position for this user, so this value was reported by the app from the
		// device's fix.
		assertEquals(lat, server.store.locations.get(me.uid)[0], 1e-9);
		// The picture is fetched by its `cg_head` key from the image host and must equal the bytes
		// that were uploaded.
		try (InputStream served = new URL("http://images.example/" + made.cg_head).openStream()) {
			assertTrue(Arrays.equals(server.store.files.get(made.cg_head), served.readAllBytes()));
		}
	}

	@Test
	public void aGroupIsNotCreatedWithoutAPictureOrAName() throws Exception {
		double lat = nextLatitude++;
		MainFinalActivity main = logIn(newUser("没填完的人", lat, 113), lat, 113);
		int before = server.store.groups.size();
		GroupAddFinalActivity add = openGroupAdd(main);
		// Submitting with nothing filled in stops at the missing picture first.
		add.findViewById(R.id.tv_title_right).performClick();
		// This toast carries a custom view, so the text is read from its message view.
		assertEquals(add.getString(R.string.app_headIsNull),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());

		int files = server.store.files.size();
		add.findViewById(R.id.tbr_photo).performClick();
		FeedsTest.pickPicture(add);
		waitUntil(() -> server.store.files.size() == files + 1);
		settled(add.progressDialogFragment);
		// The picture is now set but the name is still empty.
		add.findViewById(R.id.tv_title_right).performClick();
		for (int i = 0; i < 20; i++) {
			// time for a request, had one been sent, to be answered
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The message is the generic empty-field text formatted with the group-name label.
		assertEquals(add.getString(R.string.app_no_null, add.getString(R.string.group_name)), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// No group was added to the store.
		assertEquals(before, server.store.groups.size());
	}

	/** Starts the polling that the main screen asked for; taps the one session that arrives, named so. */
	private static <T extends Activity> T openOnlySession(MainFinalActivity main, String name, Class<T> screen) {
		// Login asked for the message-polling service; it is built from that recorded intent,
		// created and started with flags 0 and start id 1.
		Robolectric.buildService(GetMsgService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		// Waits until the session row is both in the adapter and laid out, and carries the
		// expected name, before tapping it.
		waitUntil(() -> sessions.getAdapter().getCount() == 1 && sessions.getChildCount() == 1
				&& name.equals(text(sessions.getChildAt(0), R.id.tv_name)));
		((ViewGroup) sessions.getChildAt(0).findViewById(R.id.item_view_container)).getChildAt(0).performClick();
		return next(main, screen);
	}

	/** The row of the group in a list of groups. */
	private static int rowOf(ListView list, Store.Group group) {
		// Matches rows by `cg_id`, not by name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Group) list.getAdapter().getItem(i)).getCg_id() == group.cg_id) {
				return i;
			}
		}
		// Fails the test, naming the group, when the list lacks it.
		throw new AssertionError("no row of " + group.cg_name);
	}

	/** Taps the group's row in the nearby groups; its screen opens once the server's copy shows. */
	private static GroupInfoFinalActivity openFromNearby(MainFinalActivity main, Store.Group group) {
		// Opens the nearby list afresh, so it holds the groups near the logged-in user.
		tab(main, R.id.radio_fx, R.id.tbr_fjqz);
		GroupsFinalActivity nearby = next(main, GroupsFinalActivity.class);
		ListView list = ((PullToRefreshListView) nearby.findViewById(R.id.pullToRefreshListView_groups)).getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() > 0);
		int at = rowOf(list, group);
		// Passes a freshly bound view with the row's position as both position and id, the way a
		// real tap reaches the click listener.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		GroupInfoFinalActivity info = next(nearby, GroupInfoFinalActivity.class);
		// The group screen stores the server's copy in the local `t_group` table; once that row
		// exists the screen has the server data to show.
		waitUntil(() -> !new GroupDaoImpl(info).rawQuery("select * from t_group where cg_id = ?",
				new String[] {group.cg_id + ""}).isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return info;
	}

	/** The entries of the group screen's menu. */
	private static List<String> menu(GroupInfoFinalActivity info) {
		// The title's right button shows the menu as a dialog fragment tagged with its class name,
		// which is how it is found here.
		info.findViewById(R.id.img_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) info.getFragmentManager()
				.findFragmentByTag(FiltrationDialogFragment.class.getName());
		ListView entries = (ListView) dialog.getView().findViewById(R.id.listView);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			titles.add(((com.beltevan.qingyu.pojo.Item_data_info) entries.getAdapter().getItem(i)).getTitel());
		}
		// Dismissed so a later call can open the menu again and read it anew.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	@Test
	public void aMemberSeesTheGroupFromNearbyAndLeavesIt() {
		double lat = nextLatitude++;
		Store.User owner = newUser("群主乙", lat, 114);
		Store.User me = newUser("成员", lat, 114);
		Store.Group group = newGroup(owner, "羽毛球群", lat + 0.02, 114, me);
		GroupInfoFinalActivity info = openFromNearby(logIn(me, lat, 114), group);
		assertEquals("羽毛球群", text(info.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("2/100", text(info.getWindow().getDecorView(), R.id.tv_qcy));
		// The address control is hidden for a member; for the owner it is visible.
		assertEquals(View.GONE, info.findViewById(R.id.img_address).getVisibility());
		assertEquals(Arrays.asList(info.getString(R.string.group_out), info.getString(R.string.group_msg)), menu(info));

		ContactsTest.menu(info, info.getString(R.string.group_out));
		// Re-reads the menu until leaving has gone through and the first entry has become "join".
		waitUntil(() -> info.getString(R.string.group_join).equals(menu(info).get(0)));
		assertEquals(Arrays.asList(info.getString(R.string.group_join)), menu(info)); // no group chat for a non-member
		// The server dropped me from the members.
		assertFalse(group.members.contains(me.uid));
	}

	@Test
	public void theOwnerMovesTheGroupThenDissolvesItAndItLeavesMyGroups() {
		double lat = nextLatitude++;
		Store.User me = newUser("群主丙", lat, 115);
		Store.Group group = newGroup(me, "读书会", lat, 115);
		MainFinalActivity main = logIn(me, lat, 115);
		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		ListView groups = (ListView) myGroups.findViewById(R.id.listView_groups);
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		// Peeked, not taken, so `next` can still start the screen while this intent is kept for
		// handing back the result.
		Intent toInfo = shadowOf(myGroups).peekNextStartedActivityForResult().intent;
		GroupInfoFinalActivity info = next(myGroups, GroupInfoFinalActivity.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.img_address).getVisibility());

		info.findViewById(R.id.tbr_address).performClick();
		// Picks the address through the same picker as the profile tests.
		ProfileTest.pickAddress(info);
		assertEquals("北京市-北京市-东城区", text(info.getWindow().getDecorView(), R.id.tv_address));
		info.onBackPressed();
		// Back finishes the screen with its result, which is handed to the list by hand.
		shadowOf(myGroups).receiveResult(toInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// The list's copy of the group now holds the picked province and district ids, 1 and
		// 10101.
		assertEquals(1, ((Group) groups.getAdapter().getItem(0)).getCg_provinceid());
		assertEquals(10101, ((Group) groups.getAdapter().getItem(0)).getCg_districtid());

		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		GroupInfoFinalActivity again = next(myGroups, GroupInfoFinalActivity.class);
		// Dissolving from the menu finishes the screen.
		ContactsTest.menu(again, again.getString(R.string.group_delete));
		waitUntil(again::isFinishing);
		assertNull(server.store.group(group.cg_id));
		// The first screen's request intent is reused, as both screens were opened the same way.
		shadowOf(myGroups).receiveResult(toInfo, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, groups.getAdapter().getCount());
	}

	@Test
	public void askingToJoinReachesTheOwnerWhoAcceptsInTheRequestsScreen() throws Exception {
		double lat = nextLatitude++;
		Store.User owner = newUser("群主丁", lat, 116);
		Store.User me = newUser("申请人", lat, 116);
		Store.Group group = newGroup(owner, "摄影群", lat, 116);
		GroupInfoFinalActivity info = openFromNearby(logIn(me, lat, 116), group);
		assertEquals(Arrays.asList(info.getString(R.string.group_join)), menu(info));
		ContactsTest.menu(info, info.getString(R.string.group_join));
		// The count before the request is sent; sending it shows a new toast once the server
		// answers.
		int toasts = ShadowToast.shownToastCount();
		ContactsTest.answer(info, "我也爱拍照");
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		synchronized (server.store) {
			// The request lands first in the owner's inbox, with message type 31.
			assertEquals(31, server.store.inbox.get(owner.uid).get(0).cm_msg_type);
		}

		// The owner logs in next, in the same process, and sees the request as the one session,
		// named after the app.
		MainFinalActivity ownersMain = logIn(owner, lat, 116);
		NotificationMsgFinalActivity requests = openOnlySession(ownersMain,
				RuntimeEnvironment.getApplication().getString(R.string.app_name), NotificationMsgFinalActivity.class);
		ListView list = ((PullToRefreshListView) requests.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		assertTrue(text(row, R.id.tv_content).contains("我也爱拍照"));
		// Accepting replaces the buttons with the "agreed" marker and adds me to the group.
		row.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> list.getChildAt(0).findViewById(R.id.btn_agrd_agreed).getVisibility() == View.VISIBLE);
		assertTrue(group.members.contains(me.uid));
	}

	@Test
	public void theOwnerOpensAMembersProfileAndRemovesAnotherMember() {
		double lat = nextLatitude++;
		Store.User me = newUser("群主戊", lat, 117);
		// 0.01 degrees from the owner, so the list shows 1.11 km for this member.
		Store.User stays = newUser("留下的人", lat + 0.01, 117);
		Store.User goes = newUser("被移出的人", lat, 117);
		Store.Group group = newGroup(me, "跑步群", lat, 117, stays, goes);
		GroupInfoFinalActivity info = openFromNearby(logIn(me, lat, 117), group);
		info.findViewById(R.id.tbr_qcy).performClick();
		Intent toUsers = shadowOf(info).peekNextStartedActivityForResult().intent;
		GroupUsersFinalActivity users = next(info, GroupUsersFinalActivity.class);
		ListView list = (ListView) users.findViewById(R.id.listView_users);
		// The owner plus the two members.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Rows follow `group.members`: owner, then "留下的人", then "被移出的人".
		assertEquals("留下的人", text(list.getChildAt(1), R.id.tv_name));
		assertEquals("1.11km", text(list.getChildAt(1), R.id.tv_jl));

		// Opening a member's row shows that member's profile.
		list.performItemClick(list.getChildAt(1), 1, 1);
		UserInfoFinalActivity profile = next(users, UserInfoFinalActivity.class);
		waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.tv_name).equals("留下的人"));

		// Row 2 is the member to remove.
		swipeAndTap(list, 2, users.getString(R.string.remove));
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(me.uid, stays.uid), group.members);
		users.onBackPressed();
		// Hands the members screen's result back so the group screen refreshes its count.
		shadowOf(info).receiveResult(toUsers, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
		assertEquals("2/100", text(info.getWindow().getDecorView(), R.id.tv_qcy));
	}

	@Test
	public void aMessageToTheGroupReachesEveryOtherMemberWhoReadsItInTheGroupChat() throws Exception {
		double lat = nextLatitude++;
		Store.User owner = newUser("群主己", lat, 118);
		Store.User other = newUser("另一位成员", lat, 118);
		Store.User me = newUser("发言人", lat, 118);
		Store.Group group = newGroup(owner, "登山队", lat, 118, other, me);
		GroupInfoFinalActivity info = openFromNearby(logIn(me, lat, 118), group);
		ContactsTest.menu(info, info.getString(R.string.group_msg));
		TalkActivity talk = next(info, TalkActivity.class);
		assertEquals("登山队", ((TextView) talk.findViewById(R.id.tv_title_tv)).getText().toString());
		ListView said = ((PullToRefreshListView) talk.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
		AccountTest.type(talk, R.id.et_speak, "明早六点集合");
		talk.findViewById(R.id.bt_send).performClick();
		// The sent message shows once in my own chat.
		waitUntil(() -> said.getAdapter().getCount() == 1);
		synchronized (server.store) {
			// Each other member receives the message first in their inbox.
			for (Store.User member : new Store.User[] {owner, other}) {
				assertEquals("明早六点集合", server.store.inbox.get(member.uid).get(0).cm_msg);
			}
			// The sender gets no inbox entry of its own.
			assertFalse(server.store.inbox.containsKey(me.uid));
		}

		MainFinalActivity othersMain = logIn(other, lat, 118);
		// The group's session is named after the group and opens the group chat.
		TalkActivity othersTalk = openOnlySession(othersMain, "登山队", TalkActivity.class);
		assertEquals("登山队", ((TextView) othersTalk.findViewById(R.id.tv_title_tv)).getText().toString());
		ListView read = ((PullToRefreshListView) othersTalk.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
		waitUntil(() -> read.getAdapter().getCount() == 1);
		assertEquals("明早六点集合", ((Msg) read.getAdapter().getItem(0)).getCm_msg());
		// The message read in the other member's chat carries the sender's uid.
		assertEquals(me.uid, ((Msg) read.getAdapter().getItem(0)).getCm_user_id());
	}

	@Test
	public void onlyTheOwnerDissolvesAGroupAndTheOwnerCannotLeaveIt() {
		double lat = nextLatitude++;
		Store.User owner = newUser("群主庚", lat, 119);
		Store.User me = newUser("普通成员", lat, 119);
		Store.Group joined = newGroup(owner, "合唱团", lat, 119, me);
		MainFinalActivity main = logIn(me, lat, 119);
		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		ListView groups = (ListView) myGroups.findViewById(R.id.listView_groups);
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		// A member's swipe delete is refused with a toast and the group stays both in the list and
		// on the server.
		swipeAndTap(groups, 0, myGroups.getString(R.string.delete));
		waitUntil(() -> "只有群主可以解散群".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, groups.getAdapter().getCount());
		assertTrue(server.store.groups.contains(joined));

		// The owner opens the same group from the nearby list.
		GroupInfoFinalActivity info = openFromNearby(logIn(owner, lat, 119), joined);
		ContactsTest.menu(info, info.getString(R.string.group_out));
		// The owner's leave request is refused and the members stay unchanged.
		waitUntil(() -> "群主不能退群，可以解散群".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(owner.uid, me.uid), joined.members);
		// The menu still offers leaving as its first entry.
		assertEquals(info.getString(R.string.group_out), menu(info).get(0));
	}
}
