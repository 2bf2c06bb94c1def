/*
 * Drives the main screen through Robolectric against a server whose store the tests fill directly.
 * Each test first calls logIn, which puts a fresh user in the shared static field; later steps
 * read his uid and name from that field. startFromLauncher then starts again from the welcome
 * screen, so the login that was saved is used. Tests seed server.store under its lock and the
 * local database through the DAO classes. They then tap views, run the main looper, and poll or
 * assert on adapters, the badge, toasts and whether the screen is finishing.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.seting.SetingActivity;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;

/**
 * The main screen: the start with a saved user, the five tabs, the unread badge, leaving by back,
 * and logging out.
 */
public class MainScreenTest extends AppTestBase {

	/** A user the server knows, logged in through the login screen. */
	private static Store.User user;

	/**
	 * Overwrites the static user, so a test must call this before it reads user; the screen it
	 * returns comes from AccountTest.login on a real login screen.
	 */
	private static MainFinalActivity logIn() {
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.password = "secret1";
		// The name ends with the phone number from index 7 on, so each new phone gives a different
		// name; a phone shorter than seven characters would throw here.
		user.name = "用户" + phone.substring(7);
		// Store writes are made under its lock, matching every other write in these tests.
		synchronized (server.store) {
			server.store.add(user);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return AccountTest.login(login, phone, "secret1");
	}

	/**
	 * Running the main looper after the click lets the tab switch finish before the caller looks
	 * up that tab's views.
	 */
	private static void tab(MainFinalActivity main, int radio) {
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainFinalActivity startFromLauncher() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advancing the looper clock by one second lets any work the welcome screen posted with a
		// delay of up to that long run, so the main screen has been started by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return next(welcome, MainFinalActivity.class);
	}

	@Test
	public void aSavedUserStartsAtTheMainScreenWhoseTabsShowTheirContent() {
		// Called only for its effects: it sets user and leaves his login saved for the launcher
		// start below.
		logIn();
		Store.User friend = new Store.User();
		friend.name = "李华";
		synchronized (server.store) {
			server.store.add(friend);
			// Makes the new user the only friend, so the contacts list is expected to reach two
			// entries with him second.
			server.store.friends.put(user.uid, new HashSet<>(java.util.List.of(friend.uid)));
			// One ad entry, so the ad pager below is expected to have exactly one page.
			server.store.ads.put("industry", Map.of("image", "ads/industry.png"));
		}

		MainFinalActivity main = startFromLauncher();
		assertEquals(GetMsgService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		ListView messages = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
				main.findViewById(R.id.listView_msgs)).getRefreshableView();
		// A fresh user has no message sessions, so the message list starts empty.
		assertEquals(0, messages.getAdapter().getCount());

		tab(main, R.id.radio_lxr);
		ListView contacts = (ListView) main.findViewById(R.id.listView_users);
		// Contacts come in asynchronously, so the test polls until the adapter exists and holds
		// both entries.
		waitUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
		assertEquals("李华", ((UserInfo) contacts.getAdapter().getItem(1)).getName());

		tab(main, R.id.radio_fz);
		ViewPager ads = (ViewPager) main.findViewById(R.id.viewpager_fj);
		waitUntil(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 1);

		tab(main, R.id.radio_fx);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tbr_gkht).getVisibility());

		tab(main, R.id.radio_w);
		assertEquals(user.name, ((TextView) main.findViewById(R.id.layout_userInfo).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void theBadgeCountsUnreadMessagesAndBackTwiceLeaves() {
		MainFinalActivity first = logIn();
		// Finishes the first main screen, so that only the one started below is left to show the
		// seeded session.
		first.finish();
		Context app = RuntimeEnvironment.getApplication();
		UserInfo friend = new UserInfo();
		friend.setUid(99);
		friend.setName("王芳");
		// The local friend uses uid 99, the same id the session targets.
		new UserInfoDaoImpl(app).insert(friend);
		Msg_session session = new Msg_session();
		session.setUid_current(user.uid);
		session.setCm_obj_type(1);
		session.setTargetid(99);
		// The badge below must show exactly this unread count, "2".
		session.setUnread_count(2);
		session.setMsg_last("你好");
		session.setTime_msg_last(System.currentTimeMillis());
		new DGBaseDaoImpl<Msg_session>(app, Msg_session.class).insert(session);

		MainFinalActivity main = startFromLauncher();
		// The extra idle lets the badge update that was posted after start run before the badge is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView badge = (TextView) main.findViewById(R.id.tv_unreadCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		// The first back press only shows the exitpressedagain toast and keeps the screen; a
		// second press right after finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exitpressedagain), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void logOutFromTheSettings() throws InterruptedException {
		MainFinalActivity main = logIn();
		String ucode = MainApplication.getInstance().getUserInfo().getUcode(main);
		tab(main, R.id.radio_w);
		main.findViewById(R.id.tbr_seting).performClick();
		SetingActivity seting = next(main, SetingActivity.class);
		SettingsTest.tap(seting, R.id.tbr_exitApp); // the last tap may be another test's
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// Picks position 1, the second entry in the dialog's list; the login screen is expected to
		// open next.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		next(seting, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(MainApplication.getInstance().userInfo);
		// The saved user_info preference is emptied, so a later launch has no saved user.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE)
				.getString("user_info", ""));
		// Polled, because the server drops the session for this ucode only after the logout
		// request reaches it.
		waitUntil(() -> !server.store.sessions.containsKey(ucode));
	}

	@Test
	public void aReplyWithCode10001LogsTheUserOut() {
		MainFinalActivity main = logIn();
		synchronized (server.store) {
			// Removes every server session of this user, so the request that the contacts tab
			// makes next is no longer tied to a known session.
			server.store.sessions.values().removeIf(uid -> uid == user.uid);
		}
		tab(main, R.id.radio_lxr);
		waitUntil(main::isFinishing);
		assertNull(MainApplication.getInstance().userInfo);
		// The login screen is started through the application, so it is read from the
		// application's shadow, not from the activity's.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}
}
