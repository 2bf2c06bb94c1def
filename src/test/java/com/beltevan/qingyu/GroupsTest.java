package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.view.activity.GroupsFinalActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.MyGroupsFinalActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The groups from the app's start: nearby groups and my groups, creating a group, a group's
 * screen with joining, leaving and dissolving, its members, and group chat.
 */
public class GroupsTest extends AppTestBase {
	/** Each test stands somewhere else, so the groups of one test are the nearest for it alone. */
	private static double nextLatitude = 20;

	/** A user the server knows, standing at lat, lng. */
	private static Store.User newUser(String name, double lat, double lng) {
		Store.User user = new Store.User();
		user.phone = AccountTest.newPhone();
		user.password = "secret1";
		user.name = name;
		synchronized (server.store) {
			server.store.add(user);
			server.store.locations.put(user.uid, new double[] {lat, lng});
		}
		return user;
	}

	/** Logs the user in through the login screen, the device standing at lat, lng. */
	private static MainFinalActivity logIn(Store.User user, double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainFinalActivity main = AccountTest.login(login, user.phone, "secret1");
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A group of the owner's, made at lat, lng, with the members after the owner. */
	private static Store.Group newGroup(Store.User owner, String name, double lat, double lng, Store.User... members) {
		Store.Group group = new Store.Group();
		group.uid = owner.uid;
		group.cg_name = name;
		group.cg_introduction = name + "的介绍";
		group.cg_lat = lat;
		group.cg_lng = lng;
		synchronized (server.store) {
			server.store.add(group);
			for (Store.User member : members) {
				group.members.add(member.uid);
			}
		}
		return group;
	}

	private static void tab(MainFinalActivity main, int radio, int row) {
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(row).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags the list up from its bottom, as a pull for the next page. */
	private static void pullUp(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		touch(pull, MotionEvent.ACTION_DOWN, 100, 300);
		touch(pull, MotionEvent.ACTION_UP, 100, 100);
	}

	/** Swipes the row left to show its menu, then taps the menu's button. */
	private static void swipeAndTap(ListView list, int position, String button) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 200, y);
		touch(list, MotionEvent.ACTION_MOVE, 20, y);
		touch(list, MotionEvent.ACTION_UP, 20, y);
		ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(1);
		assertTrue(row.getScrollX() > 0);
		TextView first = (TextView) menu.getChildAt(0);
		assertEquals(button, first.getText().toString());
		first.performClick();
	}

	@Test
	public void nearbyGroupsPageNearestFirstAndMyGroupsDissolveBySwipe() {
		double lat = nextLatitude++;
		Store.User owner = newUser("群主甲", lat, 110);
		Store.User me = newUser("我", lat, 110);
		for (int i = 1; i <= 12; i++) {
			// 1.1 km, 2.2 km, ... away, made in the reverse order of their distance
			newGroup(owner, "附近群" + (13 - i), lat + (13 - i) * 0.01, 110);
		}
		MainFinalActivity main = logIn(me, lat, 110);
		tab(main, R.id.radio_fx, R.id.tbr_fjqz);
		GroupsFinalActivity nearby = next(main, GroupsFinalActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) nearby.findViewById(R.id.pullToRefreshListView_groups);
		ListView list = pull.getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() == 10);
		shadowOf(Looper.getMainLooper()).idle();
		View first = list.getChildAt(0);
		assertEquals("附近群1", text(first, R.id.tv_name));
		assertEquals("附近群1的介绍", text(first, R.id.tv_conten));
		assertEquals("1.11km", text(first, R.id.tv_jl));
		assertEquals("1/100", text(first, R.id.tv_number));

		pullUp(pull);
		waitUntil(() -> list.getAdapter().getCount() >= 12);
		assertEquals("附近群12", ((Group) list.getAdapter().getItem(11)).getCg_name());

		Store.Group mine = newGroup(me, "我的群", lat, 110);
		Store.Group joined = newGroup(owner, "加入的群", lat, 110, me);
		tab(main, R.id.radio_w, R.id.tbr_wdqz);
		MyGroupsFinalActivity myGroups = next(main, MyGroupsFinalActivity.class);
		ListView groups = (ListView) myGroups.findViewById(R.id.listView_groups);
		waitUntil(() -> groups.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("加入的群", text(groups.getChildAt(0), R.id.tv_name));
		assertEquals("2/100", text(groups.getChildAt(0), R.id.tv_number));
		swipeAndTap(groups, 1, myGroups.getString(R.string.delete));
		waitUntil(() -> groups.getAdapter().getCount() == 1);
		assertNull(server.store.group(mine.cg_id));
		assertEquals(joined.cg_id, ((Group) groups.getAdapter().getItem(0)).getCg_id());
	}
}
