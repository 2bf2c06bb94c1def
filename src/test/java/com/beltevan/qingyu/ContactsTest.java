/*
 * Robolectric tests that drive the app's contact, friend, blacklist, visitor, nearby and
 * friend-picker screens against the in-process server's store. Each test first writes users and
 * their relations into server.store, then logs in, so the screens load that data from their first
 * requests. The static helpers find, tap, answer and open things by user name; waitUntil absorbs
 * the asynchronous server replies. Tests check results in the store, in the views and in toasts.
 * PhoneBook is a static, shared contacts provider, and its rows must be set before it is
 * registered.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.definewidget.activity.UsersSelectFinalActivity;
import com.beltevan.qingyu.friendadd.FromPhoneContactsActivity;
import com.beltevan.qingyu.friendadd.InviteFriendsFinalActivity;
import com.beltevan.qingyu.friendadd.PhoneContactsActivity;
import com.beltevan.qingyu.friendadd.UsersFriendAddFinalActivity;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.ShopsNearFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.activity.UsersFinalActivity;
import com.beltevan.qingyu.view.activity.UsersHMDActivity;
import com.beltevan.qingyu.view.activity.UsersVisitMeActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Contacts, friends and other people: the contacts and nearby tabs, finding and inviting people,
 * the blacklist, visitors, people nearby, the friend picker and another user's profile.
 */
public class ContactsTest extends AppTestBase {

	/** A user in the server, with a phone, a password and a place near the others'. */
	static Store.User newUser(String name, int sex) {
		// Every user made here gets the password that logIn types and the same starting place, so
		// all of them are near one another until a test overwrites the location.
		Store.User user = new Store.User();
		user.phone = AccountTest.newPhone();
		user.password = "secret1";
		user.name = name;
		user.sex = sex;
		// The store is locked while the test writes to it, since the server reads it from its own
		// threads.
		synchronized (server.store) {
			server.store.add(user);
			server.store.locations.put(user.uid, new double[] {39.9, 116.4});
		}
		return user;
	}

	static void befriend(Store.User a, Store.User b) {
		synchronized (server.store) {
			// The link is written from both sides, so each of the two users sees the other as a
			// friend.
			Store.of(server.store.friends, a.uid).add(b.uid);
			Store.of(server.store.friends, b.uid).add(a.uid);
		}
	}

	static MainFinalActivity logIn(Store.User user) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Works only for users whose password is "secret1", as newUser sets it.
		return AccountTest.login(login, user.phone, "secret1");
	}

	static void tab(MainFinalActivity main, int radio) {
		// Idling the main looper after the click runs the work the click posted, so the tab's
		// content has started loading when this returns.
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The position of the user with the name in a list, once the list has him. */
	static int at(ListView list, String name) {
		// Returns -1 while the adapter is missing or holds no UserInfo with that name. Header and
		// other non-UserInfo rows are skipped, and the first match wins if two users share a name.
		Supplier<Integer> at = () -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof UserInfo && name.equals(((UserInfo) item).getName())) {
					return i;
				}
			}
			return -1;
		};
		// Polls until the scan succeeds, then scans once more for the index that is returned.
		waitUntil(() -> at.get() >= 0);
		return at.get();
	}

	/** The row of a list that shows the user with the name. */
	static View row(ListView list, String name) {
		int at = at(list, name);
		// The list is laid out 4000 pixels tall so that its rows have child views. A row past that
		// height has no child, and getChildAt gives null for it.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		// Children are numbered from the first visible row, so the adapter position is shifted by
		// it.
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/** Taps the row of the user with the name. */
	static void tap(ListView list, String name) {
		View row = row(list, name);
		int at = at(list, name);
		// Passes the adapter's own item id so the listener sees the same id as it would for a real
		// tap.
		list.performItemClick(row, at, list.getAdapter().getItemId(at));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the text dialog that shows and presses OK. */
	static void answer(Activity a, String text) {
		// The preceding click only schedules the dialog fragment, so the looper must run before
		// the fragment can be found by its tag, the dialog class's name.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) a.getFragmentManager()
				.findFragmentByTag(com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment.class.getName());
		((EditText) dialog.getView().findViewById(R.id.edt)).setText(text);
		dialog.getView().findViewById(R.id.bottom_ok).performClick();
		// Idles again so the OK handler's work, such as sending the request, has started before
		// the caller waits on the store.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the title bar's menu and picks the entry with the text. */
	static void menu(Activity a, String entry) {
		a.findViewById(R.id.img_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) a.getFragmentManager()
				.findFragmentByTag(com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment.class.getName());
		ListView list = (ListView) dialog.getView().findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are matched by building a fresh row view for each position and reading its
			// title, so they need not be on screen.
			View item = list.getAdapter().getView(i, null, list);
			if (entry.equals(((TextView) item.findViewById(R.id.tv_titel)).getText().toString())) {
				list.performItemClick(item, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no entry's title equals the text.
		throw new AssertionError("no menu entry " + entry);
	}

	@Test
	public void aFriendsProfileFromTheContactsTabWithRemarkSwitchesReportAndBlacklist() throws Exception {
		Store.User me = newUser("王明", 0);
		me.is_vip = 1;
		Store.User friend = newUser("李华", 1);
		friend.birthday = "1995-03-01";
		friend.sign = "今天也要开心";
		// 0.01 degrees of longitude at latitude 39.9 is about 111.32 × cos 39.9° × 0.01 ≈ 0.85 km,
		// the distance the profile is expected to show below.
		server.store.locations.put(friend.uid, new double[] {39.9, 116.41});
		friend.provinceid = 1;
		friend.cityid = 101;
		friend.districtid = 10102;
		befriend(me, friend);
		synchronized (server.store) {
			server.store.photos.put(friend.uid, List.of(Map.of("photo", "photos/a.jpg", "imagename", "a.jpg")));
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		// The profile is opened from the row's icon, not by tapping the row.
		row((ListView) main.findViewById(R.id.listView_users), "李华").findViewById(R.id.img_icon).performClick();
		UserInfoFinalActivity profile = next(main, UserInfoFinalActivity.class);

		waitUntil(() -> text(profile, R.id.tv_name).equals("李华"));
		assertEquals("今天也要开心", text(profile, R.id.tv_conten));
		assertEquals("0.85km", text(profile, R.id.tv_jl));
		assertEquals("北京市-北京市-海淀区", text(profile, R.id.tv_address));
		// Opening the profile records the viewer as the friend's only visitor.
		assertEquals(List.of(me.uid), server.store.visitors.get(friend.uid));
		// The photos arrive asynchronously. Until they do, the album opened by the click may hold
		// none, so the click is repeated until the started intent carries the single photo.
		waitUntil(() -> {
			profile.findViewById(R.id.tbr_photo).performClick();
			Intent album = shadowOf(profile).getNextStartedActivity();
			List<Img> imgs = (List<Img>) album.getSerializableExtra("imgs");
			return imgs.size() == 1 && imgs.get(0).getPhoto().equals("photos/a.jpg");
		});

		menu(profile, profile.getString(R.string.bzm));
		answer(profile, "小李");
		waitUntil(() -> "小李".equals(server.store.marks.getOrDefault(me.uid, Map.of()).get(friend.uid)));

		// Each switch click is one request, and each wait checks its own store set. A second click
		// on sb1 takes the friend out of noseefriend again.
		profile.findViewById(R.id.sb1).performClick();
		waitUntil(() -> Store.of(server.store.noseefriend, me.uid).contains(friend.uid));
		profile.findViewById(R.id.sb2).performClick();
		waitUntil(() -> Store.of(server.store.shieldmyfrend, me.uid).contains(friend.uid));
		// The friend is a friend of a VIP user here; the profile of a stranger seen later hides
		// this row.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.tbr_sb3).getVisibility());
		profile.findViewById(R.id.sb3).performClick();
		waitUntil(() -> Store.of(server.store.quietly, me.uid).contains(friend.uid));
		profile.findViewById(R.id.sb1).performClick();
		waitUntil(() -> !Store.of(server.store.noseefriend, me.uid).contains(friend.uid));

		profile.findViewById(R.id.lyt_inform).performClick();
		answer(profile, "发广告");
		waitUntil(() -> server.store.reports.stream().anyMatch(r -> "发广告".equals(r.get("contents"))));

		profile.findViewById(R.id.lyt_attention).performClick();
		answer(profile, "关注你了");
		waitUntil(() -> server.store.inbox.getOrDefault(friend.uid, List.of()).stream()
				.anyMatch(m -> m.cm_user_id == me.uid && "关注你了".equals(m.cm_msg)));
		waitUntil(() -> ShadowToast.showedToast("已关注")); // the report's or a switch's reply may show after it

		menu(profile, profile.getString(R.string.add_darker));
		waitUntil(() -> profile.findViewById(R.id.ll_functionarea).getVisibility() == View.GONE);
		assertTrue(Store.of(server.store.darker, me.uid).contains(friend.uid));
		assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
		// A session for the friend is made in the store directly, so the friend can post without
		// logging in through the app.
		String friendsUcode;
		synchronized (server.store) {
			friendsUcode = server.store.newSession(friend);
		}
		// After the blacklisting, the friend's message to this user gets a reply without "data".
		assertFalse(ChatTest.post("api/chatsendtext/text", "ucode", friendsUcode, "cm_obj_id", me.uid,
				"cm_obj_type", 1, "cm_msg_type", 10, "text", "在吗").has("data"));
	}

	@Test
	public void aProfileOpensWithoutSendingItsSwitchesAndRefusesAnEmptyReport() {
		Store.User me = newUser("施一", 0);
		me.is_vip = 1;
		Store.User quiet = newUser("施静", 1);
		befriend(me, quiet);
		synchronized (server.store) {
			// The switch is set before login, so the profile opens with sb3 already checked.
			Store.of(server.store.quietly, me.uid).add(quiet.uid);
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		row((ListView) main.findViewById(R.id.listView_users), "施静").findViewById(R.id.img_icon).performClick();
		UserInfoFinalActivity profile = next(main, UserInfoFinalActivity.class);
		waitUntil(() -> text(profile, R.id.tv_name).equals("施静"));
		assertTrue(((CompoundButton) profile.findViewById(R.id.sb3)).isChecked());
		// Pending work is run before counting toasts, so a reply to any request sent while the
		// switches load would show up as a toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());

		profile.findViewById(R.id.lyt_inform).performClick();
		// A single space counts as empty. The toast is the only result, and no report from this
		// user reaches the store.
		answer(profile, " ");
		waitUntil(() -> "请填写举报内容".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.store.reports.stream().noneMatch(r -> r.get("from").equals(me.uid)));
	}

	@Test
	public void thePickerHandsBackOneFriendToTheChatOrSeveral() {
		Store.User me = newUser("赵一", 0);
		Store.User qian = newUser("钱二", 1);
		befriend(me, qian);
		Store.User sun = newUser("孙三", 1);
		befriend(me, sun);
		befriend(me, newUser("李四", 0));
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		row((ListView) main.findViewById(R.id.listView_users), "钱二").findViewById(R.id.img_icon).performClick();
		UserInfoFinalActivity profile = next(main, UserInfoFinalActivity.class);
		waitUntil(() -> text(profile, R.id.tv_name).equals("钱二"));
		profile.findViewById(R.id.lyt_msg).performClick();
		TalkActivity talk = next(profile, TalkActivity.class);
		// The chat's contact button starts the picker for a result; the same intent is reused to
		// build the picker and to deliver its result to the chat.
		talk.findViewById(R.id.bt_contact).performClick();
		Intent one = shadowOf(talk).getNextStartedActivity();
		UsersSelectFinalActivity picker = Robolectric.buildActivity(UsersSelectFinalActivity.class, one).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listView_users);
		// The second tap is the one handed back. The message checked below names 孙三's uid, not
		// 钱二's.
		tap(list, "钱二");
		tap(list, "孙三");
		picker.findViewById(R.id.img_title_right).performClick();
		shadowOf(talk).receiveResult(one, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitUntil(() -> server.store.inbox.getOrDefault(qian.uid, List.of()).stream()
				.anyMatch(m -> m.cm_msg_type == 71 && m.cm_msg.contains("\"uid\":" + sun.uid)));

		// The "type" extra set to CHOICE_MODE_MULTIPLE makes the picker keep both taps and report
		// its count in the title.
		Intent several = new Intent(main, UsersSelectFinalActivity.class).putExtra("type", ListView.CHOICE_MODE_MULTIPLE);
		picker = Robolectric.buildActivity(UsersSelectFinalActivity.class, several).setup().get();
		ListView list2 = (ListView) picker.findViewById(R.id.listView_users);
		tap(list2, "钱二");
		tap(list2, "李四");
		assertEquals("已选择2人", text(picker, R.id.tv_title_tv));
		picker.findViewById(R.id.img_title_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		List<UserInfo> picked = (List<UserInfo>) shadowOf(picker).getResultIntent().getSerializableExtra("data");
		assertEquals(Set.of("钱二", "李四"), picked.stream().map(UserInfo::getName).collect(java.util.stream.Collectors.toSet()));
	}

	@Test
	public void theContactsTabSortsSearchesAndRemovesFriends() {
		Store.User me = newUser("周七", 0);
		for (String name : new String[] {"张三", "李华", "Alice", "王五", "刘洋", "柳阳", "啊"}) {
			befriend(me, newUser(name, 1));
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		ListView list = (ListView) main.findViewById(R.id.listView_users);
		at(list, "张三");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			UserInfo row = (UserInfo) list.getAdapter().getItem(i);
			// Rows with uid -1 are the letter headers, and each is recorded by its index letter
			// instead of a name.
			rows.add(row.getUid() == -1 ? row.getLxr_index() : row.getName());
		}
		assertEquals(List.of("A", "啊", "Alice", "L", "李华"), rows.subList(0, 5)); // "a" is a name, not a second header
		assertEquals(Set.of("刘洋", "柳阳"), Set.copyOf(rows.subList(5, 7))); // the same pinyin, each once
		assertEquals(List.of("W", "王五", "Z", "张三"), rows.subList(7, rows.size()));
		// The hint counts the seven friends and none of the headers.
		assertEquals("共7位联系人", ((EditText) main.findViewById(R.id.edt_search)).getHint().toString());

		ViewGroup letters = (ViewGroup) main.findViewById(R.id.layout_index);
		assertEquals(27, letters.getChildCount());
		// The touch aims at the vertical middle of child 23, which the assertion below expects to
		// be the letter W.
		View w = letters.getChildAt(23);
		float y = w.getTop() + w.getHeight() / 2f;
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("W", text(main, R.id.tv_showIndex));
		// The jump may either select the header or only scroll to it, so either position is
		// accepted.
		assertEquals(rows.indexOf("W"), list.getSelectedItemPosition() == ListView.INVALID_POSITION
				? list.getFirstVisiblePosition() : list.getSelectedItemPosition());
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		assertEquals(View.GONE, main.findViewById(R.id.tv_showIndex).getVisibility());

		((EditText) main.findViewById(R.id.edt_search)).setText("李");
		main.findViewById(R.id.btn_search).performClick();
		// Searching for 李 leaves two adapter entries, yet the letter bar keeps all 27 letters.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(27, letters.getChildCount());
		ViewGroup row = (ViewGroup) row(list, "李华");
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(6, Store.of(server.store.friends, me.uid).size());
		assertEquals("已删除好友", ShadowToast.getTextOfLatestToast());
	}

	/** Drags a pull-to-refresh list up from its end, asking for the next page. */
	static void pullUp(PullToRefreshBase<?> list) {
		// Measured exactly at 480 by 4000 so the list has a real size before the drag.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Only a press and a release are sent, 1000 pixels apart and moving upward, from low in
		// the list.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 3000, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 2000, 0));
	}

	@Test
	public void findPeopleByAccountPageByPageAndAskThemToBeFriends() {
		Store.User me = newUser("吴十", 0);
		Store.User other = newUser("冯路人", 1);
		// With 冯路人 that makes 12 users whose names contain 路人. They are expected 10 on the first
		// page and all 12 after one pull.
		for (int i = 0; i < 11; i++) {
			newUser("路人" + i, 0);
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		((View) main.findViewById(R.id.layout_hmd).getParent()).findViewById(R.id.img_title_right).performClick();
		UsersFriendAddFinalActivity add = next(main, UsersFriendAddFinalActivity.class);
		PullToRefreshListView found = (PullToRefreshListView) add.findViewById(R.id.listView_users);
		ListView list = found.getRefreshableView();

		((EditText) add.findViewById(R.id.edt_search)).setText(other.phone);
		add.findViewById(R.id.btn_search).performClick();
		at(list, "冯路人");
		// Searching by the full phone number finds only that one user.
		assertEquals(1, list.getAdapter().getCount());
		((EditText) add.findViewById(R.id.edt_search)).setText("路人");
		add.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 10);
		pullUp(found);
		waitUntil(() -> list.getAdapter().getCount() == 12);

		tap(list, "冯路人");
		UserInfoFinalActivity profile = next(add, UserInfoFinalActivity.class);
		waitUntil(() -> text(profile, R.id.tv_name).equals("冯路人"));
		// This user is no friend, and the switch row shown for friends is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.tbr_sb3).getVisibility());

		menu(profile, profile.getString(R.string.addFriends));
		answer(profile, "加个好友");
		waitUntil(() -> server.store.inbox.getOrDefault(other.uid, List.of()).stream()
				.anyMatch(m -> m.cm_user_id == me.uid && m.cm_msg_type == 30 && "加个好友".equals(m.cm_msg)));

		int at = at(list, "冯路人");
		// A long press on the row asks for the same request from the list screen itself, with its
		// own text dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, "冯路人"), at, at);
		answer(add, "我是吴十");
		waitUntil(() -> server.store.inbox.getOrDefault(other.uid, List.of()).stream()
				.anyMatch(m -> m.cm_user_id == me.uid && m.cm_msg_type == 30 && "我是吴十".equals(m.cm_msg)));
	}

	/** The phone's contacts: {name, number} rows, one contact each. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static and shared by every use of the provider, so a test clears and refills it before
		 * registering the provider.
		 */
		static final List<String[]> ROWS = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Contact URIs list every row, with _id one above its index and no photo.
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "display_name", "photo_id"});
				for (int i = 0; i < ROWS.size(); i++) {
					contacts.addRow(new Object[] {i + 1, ROWS.get(i)[0], 0});
				}
				return contacts;
			}
			MatrixCursor phones = new MatrixCursor(new String[] {"contact_id", "data1"});
			// Any other query is taken as a phone lookup. The contact id is read from the digits
			// in the selection: a selection naming id 2 gives row index 1, "139-1234-5678". This
			// works only while the selection's digits are exactly that id.
			int id = Integer.parseInt(selection.replaceAll("[^0-9]", ""));
			phones.addRow(new Object[] {id, ROWS.get(id - 1)[1]});
			return phones;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Answers the confirmation with OK and returns the SMS that the app then opens. */
	static Intent confirmSms(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog shown last gets OK, and the looper runs so the SMS activity is started before
		// it is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(a.getString(R.string.invite_friends_content), sms.getStringExtra("sms_body"));
		return sms;
	}

	@Test
	public void inviteThroughSharingAndThePhonesContacts() {
		Store.User me = newUser("蒋一", 0);
		Store.User known = newUser("蒋注册", 1);
		PhoneBook.ROWS.clear();
		// The number carries a country prefix and a space, yet the assertion below counts this
		// contact as registered, matched to the stored phone.
		PhoneBook.ROWS.add(new String[] {"蒋注册", "+86 " + known.phone});
		PhoneBook.ROWS.add(new String[] {"韩未注册", "139-1234-5678"});
		PhoneBook.ROWS.add(new String[] {"杨短号", "110"});
		// Registered under the contacts authority, so the app's contacts queries reach PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		((View) main.findViewById(R.id.layout_hmd).getParent()).findViewById(R.id.img_title_right).performClick();
		UsersFriendAddFinalActivity add = next(main, UsersFriendAddFinalActivity.class);
		add.findViewById(R.id.text_inviteFriends).performClick();
		InviteFriendsFinalActivity invite = next(add, InviteFriendsFinalActivity.class);
		invite.findViewById(R.id.text_invitewechat).performClick();
		invite.findViewById(R.id.text_initeQQ).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither share button shows a toast here.
		assertEquals(0, ShadowToast.shownToastCount());

		invite.findViewById(R.id.text_invitecontacts).performClick();
		FromPhoneContactsActivity contacts = next(invite, FromPhoneContactsActivity.class);
		ListView installed = (ListView) contacts.findViewById(R.id.lv_installed);
		at(installed, "蒋注册");
		assertEquals("已注册轻语的联系人(1)", text(contacts, R.id.tv_sum_installed));
		// The lower list counts two. Selecting all of it sends to the first two numbers and leaves
		// out the three-digit one.
		assertEquals("手机联系人(2)", text(contacts, R.id.tv_sum_uninstalled));
		row(installed, "蒋注册").findViewById(R.id.tv_addFriend).performClick();
		answer(contacts, "我是蒋一");
		waitUntil(() -> server.store.inbox.getOrDefault(known.uid, List.of()).stream()
				.anyMatch(m -> m.cm_user_id == me.uid && m.cm_msg_type == 30));

		ListView everyone = (ListView) contacts.findViewById(R.id.lv_uninstalled);
		everyone.measure(0, 0);
		everyone.layout(0, 0, 480, 2000);
		// Child 1 is the second listed contact, so the selection count becomes one.
		everyone.performItemClick(everyone.getChildAt(1), 1, 1);
		assertEquals("已选择1人", text(contacts, R.id.tv_select_num));
		contacts.findViewById(R.id.check_text_checkal).performClick();
		assertEquals("已选择2人", text(contacts, R.id.tv_select_num));
		contacts.findViewById(R.id.tv_msg_submit).performClick();
		// Recipients are joined with semicolons, in list order, with each number as stored.
		assertEquals("smsto:+86 " + known.phone + ";139-1234-5678", confirmSms(contacts).getDataString());

		PhoneContactsActivity list = Robolectric.buildActivity(PhoneContactsActivity.class).setup().get();
		waitUntil(() -> list.getListView().getAdapter() != null);
		list.getListView().measure(0, 0);
		list.getListView().layout(0, 0, 480, 2000);
		// This screen's second row is again the unregistered number, the only recipient of the
		// SMS.
		list.getListView().performItemClick(list.getListView().getChildAt(1), 1, 1);
		assertEquals("已选择1人", text(list, R.id.text_select_num));
		list.findViewById(R.id.tv_title_right).performClick();
		assertEquals("smsto:139-1234-5678", confirmSms(list).getDataString());
	}

	@Test
	public void theBlacklistTakesOneOffAndOpensAnother() {
		Store.User me = newUser("秦一", 0);
		Store.User a = newUser("秦黑甲", 1);
		Store.User b = newUser("秦黑乙", 0);
		synchronized (server.store) {
			Store.of(server.store.darker, me.uid).addAll(List.of(a.uid, b.uid));
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_lxr);
		main.findViewById(R.id.layout_hmd).performClick();
		UsersHMDActivity hmd = next(main, UsersHMDActivity.class);
		ListView list = (ListView) hmd.findViewById(R.id.listView_users);
		at(list, "秦黑乙");
		((ViewGroup) ((ViewGroup) row(list, "秦黑甲")).getChildAt(1)).getChildAt(0).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("已移出黑名单", ShadowToast.getTextOfLatestToast());
		assertEquals(Set.of(b.uid), Store.of(server.store.darker, me.uid));
		tap(list, "秦黑乙");
		// Tapping a blacklisted user starts the profile with that user's uid as a long extra.
		assertEquals(b.uid, shadowOf(hmd).getNextStartedActivity().getLongExtra(UserInfoFinalActivity.UID, -1));
	}

	@Test
	public void visitorsPageByPage() {
		Store.User me = newUser("尤一", 0);
		List<Long> visitors = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			// Eleven visitors are expected 10 on the first page and 1 on the second, with 尤访客0
			// first as stored.
			visitors.add(newUser("尤访客" + i, i % 2).uid);
		}
		synchronized (server.store) {
			server.store.visitors.put(me.uid, visitors);
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_w);
		((View) main.findViewById(R.id.layout_userInfo).getParent()).findViewById(R.id.tv_title_right).performClick();
		UsersVisitMeActivity visits = next(main, UsersVisitMeActivity.class);
		PullToRefreshListView found = (PullToRefreshListView) visits.findViewById(R.id.listView_users);
		ListView list = found.getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("尤访客0", ((UserInfo) list.getAdapter().getItem(0)).getName());
		pullUp(found);
		waitUntil(() -> list.getAdapter().getCount() == 11);
		// A third pull finds nothing more, and the app shows its no-more-data toast.
		pullUp(found);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(visits.getString(R.string.app_list_noMoreData), ShadowToast.getTextOfLatestToast());
		tap(list, "尤访客3");
		UserInfoFinalActivity profile = next(visits, UserInfoFinalActivity.class);
		waitUntil(() -> text(profile, R.id.tv_name).equals("尤访客3"));
	}

	@Test
	public void theNearbyTabShowsAdsShopsAndPeopleByDistanceAndSex() {
		Store.User me = newUser("许一", 0);
		Store.User[] near = {newUser("许近一", 1), newUser("许近二", 0), newUser("许近三", 1)};
		synchronized (server.store) {
			server.store.locations.put(me.uid, new double[] {30.0, 100.0});
			for (int i = 0; i < near.length; i++) {
				// The three near users sit 0.001, 0.002 and 0.003 degrees east of this user. At
				// latitude 30, 0.001 degrees is 111.32 × cos 30° × 0.001 ≈ 0.096 km, shown as
				// 0.10km.
				server.store.locations.put(near[i].uid, new double[] {30.0, 100.0 + 0.001 * (i + 1)});
			}
			for (int i = 0; i < 10; i++) {
				// The ten far users are a degree of latitude away, about 111 km, so they come
				// after the near ones.
				server.store.locations.put(newUser("许远" + i, 0).uid, new double[] {31.0, 100.0});
			}
			server.store.ads.put("industry", Map.of("image", "ads/industry.png"));
		}
		MainFinalActivity main = logIn(me);
		tab(main, R.id.radio_fz);
		ViewPager ads = (ViewPager) main.findViewById(R.id.viewpager_fj);
		// One ad in the store gives the pager exactly one page.
		waitUntil(() -> ads.getAdapter() != null && ads.getAdapter().getCount() == 1);
		main.findViewById(R.id.tbr_merchant).performClick();
		next(main, ShopsNearFinalActivity.class);
		main.findViewById(R.id.tbr_people).performClick();
		UsersFinalActivity people = next(main, UsersFinalActivity.class);
		PullToRefreshListView found = (PullToRefreshListView) people.findViewById(R.id.listView_users);
		ListView list = found.getRefreshableView();
		waitUntil(() -> list.getAdapter().getCount() == 10);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			names.add(((UserInfo) list.getAdapter().getItem(i)).getName());
		}
		// The first three rows are the near users in order of distance.
		assertEquals(List.of("许近一", "许近二", "许近三"), names);
		assertEquals("0.10km", ((TextView) row(list, "许近一").findViewById(R.id.tv_jl)).getText().toString());
		pullUp(found);
		waitUntil(() -> list.getAdapter().getCount() > 10);

		menu(people, people.getString(R.string.zknv));
		// After the filter the list holds at most one page, and every row is checked for sex 1. So
		// 许近二 drops out, and 许近三 moves up to second place.
		waitUntil(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getCount() <= 10);
		assertEquals("许近一", ((UserInfo) list.getAdapter().getItem(0)).getName());
		assertEquals("许近三", ((UserInfo) list.getAdapter().getItem(1)).getName());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertEquals(1, ((UserInfo) list.getAdapter().getItem(i)).getSex());
		}
	}
}
