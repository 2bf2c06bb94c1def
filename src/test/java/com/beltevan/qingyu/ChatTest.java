/*
 * Drives the chat side of the app end to end under Robolectric: a user is created in the stub
 * server's store and logged in through the login screen, and the other users act only through the
 * server's HTTP endpoints or by writing into the store directly. Messages reach the app only when
 * the polling service started by the main screen asks the server, so most tests advance the main
 * looper in polling steps while real HTTP replies come back on other threads. Every read or write
 * of the store that the server threads also touch holds the store's lock. The static user field is
 * set by each login and read by the later helpers, so a login must come first in every test.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.GridView;
import com.beltevan.qingyu.definewidget.activity.GetLocationSensorSourceMapActivity;
import com.beltevan.qingyu.definewidget.activity.UsersSelectFinalActivity;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.io.FileOutputStream;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Setings;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.talk.emojibig.EmojiBigInStopDaoImpl;
import com.beltevan.qingyu.talk.emojibig.EmojiBigMyActivity;
import com.beltevan.qingyu.talk.emojibig.EmojiStopActivity;
import com.beltevan.qingyu.definewidget.scrollview_util.ScrollLayout;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.NotificationMsgFinalActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Chat between the user logged in on the app and other users driven through the server's own
 * endpoints: sending every kind of message, the message menu, receiving by the polling service,
 * the sessions list, the requests screen and the big-emoji store.
 */
@Config(shadows = ShadowRecordingMediaRecorder.class)
public class ChatTest extends AppTestBase {

	/** The user logged in on the app. */
	private static Store.User user;

	/**
	 * Used by the tests that never need to pause, stop, destroy or re-deliver intents to the main
	 * screen; the others keep the controller from mainScreen.
	 */
	private static MainFinalActivity logIn() {
		return mainScreen().get();
	}

	/** Logs a new user in through the login screen; the main screen that follows, as the host runs it. */
	private static ActivityController<MainFinalActivity> mainScreen() {
		// Each call makes a fresh phone, so every test works with its own account and its own
		// stored rows.
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.password = "secret1";
		// The name takes the phone from index 7 on; for an 11-character phone that is its last
		// four characters.
		user.name = "用户" + phone.substring(7);
		// The stub server reads the store from its own threads, so the new user is added under the
		// store's lock.
		synchronized (server.store) {
			server.store.add(user);
		}
		// The login goes over real HTTP, so the screen only finishes once the reply has arrived
		// and been handled on the main looper.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AccountTest.type(login, R.id.edit_username, phone);
		AccountTest.type(login, R.id.edit_pwd, "secret1");
		login.findViewById(R.id.button_login).performClick();
		waitUntil(login::isFinishing);
		// The intent that the login screen started is used as is, without checking its class, so
		// the main screen gets whatever extras the login put there.
		return Robolectric.buildActivity(MainFinalActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** Another user of the server, signed in there; returns its ucode. */
	private static String other(String name, Store.User[] out) {
		// This user has no phone or password, because it never logs in through the app; it only
		// holds a server session.
		Store.User other = new Store.User();
		other.name = name;
		synchronized (server.store) {
			server.store.add(other);
			out[0] = other;
			// The returned session code is what the server takes as the ucode form field, so posts
			// made with it are sent as this user.
			return server.store.newSession(other);
		}
	}

	/** A multipart form POST to the server as the app makes it (byte[] values are files); returns the reply. */
	static JsonObject post(String path, Object... form) throws Exception {
		// The form is built by hand as multipart data with a fixed boundary, so a value containing
		// that boundary text would break the body.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The arguments are read as name and value pairs; an odd count makes form[i + 1] run past
		// the end and throw.
		for (int i = 0; i < form.length; i += 2) {
			// A filename in the part header is what marks a byte[] value as a file upload; any
			// other value is sent as its toString text in UTF-8.
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + form[i] + "\""
					+ (form[i + 1] instanceof byte[] ? "; filename=\"f\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(form[i + 1] instanceof byte[] ? (byte[]) form[i + 1] : form[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary with its trailing dashes ends the body; without it the server
		// cannot tell the last part is complete.
		body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		// The host name is resolved to the stub server, so the request reaches the same store the
		// app uses.
		HttpURLConnection http = (HttpURLConnection) new URL("http://app-server.example/" + path).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = http.getOutputStream()) {
			body.writeTo(out);
		}
		// HttpURLConnection throws an IOException here if the server answers with an error status,
		// which fails the test instead of parsing an error body.
		try (InputStream in = http.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** Starts the polling service that the main screen asked for, as the host does. */
	private static GetMsgService startPolling(MainFinalActivity main) {
		// Taking the next started service consumes it from the shadow's queue, so this must run
		// once per main screen, after the screen asked for the service.
		Intent intent = shadowOf(main).getNextStartedService();
		// startCommand with flags 0 and start id 1 runs onStartCommand once, as the first start
		// the host would deliver.
		return Robolectric.buildService(GetMsgService.class, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper in steps of the polling interval until done, letting replies arrive. */
	private static void pollUntil(java.util.function.BooleanSupplier done) {
		// Each check advances one second of looper time, on top of the 50 ms idle and 20 ms sleep
		// that waitUntil adds; the 10 s deadline is wall time, not looper time.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			return done.getAsBoolean();
		});
	}

	/** Lets the polling service run one more round (2 s) and its reply arrive. */
	private static void poll() throws InterruptedException {
		// Advancing two seconds lets the service's scheduled poll fire, which sends its request on
		// another thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// The sleep is wall time for the real HTTP reply to come back; the idle after it runs the
		// callbacks the reply posted to the main looper.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A friend (signed in on the server) whose first message has reached the app's messages tab. */
	private static String friendWrites(MainFinalActivity main, Store.User[] friend, String text) throws Exception {
		String ucode = other("李雷", friend);
		// cm_obj_type 1 with the user's uid as cm_obj_id addresses the logged-in user directly,
		// and cm_msg_type 10 is the plain text kind used throughout.
		post("api/chatsendtext/text", "ucode", ucode, "cm_obj_id", user.uid, "cm_obj_type", 1, "cm_msg_type", 10, "text", text);
		// Polling is started only after the post, so the first round already finds the message
		// waiting.
		startPolling(main);
		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		// Both counts are checked because the adapter may hold the session before the list has
		// laid out a row for it, and the callers click that row.
		pollUntil(() -> sessions.getAdapter().getCount() == 1 && sessions.getChildCount() == 1);
		return ucode;
	}

	/** Taps the session at the top of the messages tab. */
	private static <T extends android.app.Activity> T openSession(MainFinalActivity main, Class<T> screen) {
		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		((android.view.ViewGroup) sessions.getChildAt(0).findViewById(R.id.item_view_container)).getChildAt(0).performClick();
		// The chat screen is built from the intent the main screen started, as the host would do.
		return next(main, screen);
	}

	/**
	 * The chat shows its messages in the refreshable view of its pull-to-refresh list, oldest
	 * first.
	 */
	private static ListView talkList(TalkActivity talk) {
		return ((PullToRefreshListView) talk.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
	}

	/** Long-presses a message and picks an entry of its menu. */
	private static void menu(TalkActivity talk, int row, int entry) {
		// Idling first lets any pending layout create the row that is about to be long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
		talkList(talk).getChildAt(row).findViewById(R.id.layout_content).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu is a FiltrationDialogFragment found by its class name as the tag; it only
		// exists after the long press has been handled on the looper.
		ListView menu = ((FiltrationDialogFragment) talk.getFragmentManager()
				.findFragmentByTag(FiltrationDialogFragment.class.getName())).listView;
		// Position and id are both the entry index, so entries are picked by their order in the
		// menu; in these tests 0 deletes, 1 forwards, 2 resends, 3 copies and 4 recalls.
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Map<String, String>> storedMsgs() {
		// Rows are limited to the logged-in user's, and ordering by id gives them in the order the
		// app stored them.
		return new MsgDaoImpl(RuntimeEnvironment.getApplication()).query2MapList(
				"select * from t_msg where uid_current = ? order by id", new String[] {user.uid + ""});
	}

	@Test
	public void chatWithAFriendFromTheMessagesTabSendingTextAndSmallEmoji() throws Exception {
		// Sends a text with a small face from the chat and checks it in the list, in the local
		// database and in the friend's inbox on the server, then that the friend reading it marks
		// it read.
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		String friendCode = friendWrites(main, friend, "在吗");
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		assertEquals(1, list.getAdapter().getCount());
		AccountTest.type(talk, R.id.et_speak, "在的");
		talk.findViewById(R.id.toggleButton_emoji).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView emoji = (GridView) talk.findViewById(R.id.gridView_emoji);
		// Picking the first face puts its text token in the input; the sent text below shows it
		// ends up before the typed words.
		emoji.performItemClick(emoji.getChildAt(0), 0, 0);
		talk.findViewById(R.id.bt_send).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The stored text keeps the face as its token, while the shown text carries it as one
		// image span, as checked next.
		assertEquals("/大笑在的", ((Msg) list.getAdapter().getItem(1)).getCm_msg());
		// The input is emptied once the message has gone.
		assertEquals("", ((EditText) talk.findViewById(R.id.et_speak)).getText().toString());
		CharSequence shown = ((TextView) list.getChildAt(1).findViewById(R.id.tv_content)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		assertEquals("/大笑在的", storedMsgs().get(1).get("cm_msg"));
		synchronized (server.store) {
			// Index 1 of the friend's inbox is the app's reply, index 0 being the friend's own
			// first message as the store keeps it.
			assertEquals("/大笑在的", server.store.inbox.get(friend[0].uid).get(1).cm_msg);
		}
		// The friend fetching its messages is what leads to the app's message being shown and
		// stored as read, as the next two lines check.
		post("api/chatgetmsg/msg", "ucode", friendCode);
		pollUntil(() -> list.getChildAt(1).findViewById(R.id.tv_isread).getVisibility() == View.VISIBLE);
		assertEquals("1", storedMsgs().get(1).get("is_read"));
	}

	@Test
	public void aPullDownInTheChatLoadsTheNextOlderPage() throws Exception {
		// With 30 messages stored, the chat first shows a page of 20, and a pull down brings in
		// the 10 older ones.
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		friendWrites(main, friend, "0");
		synchronized (server.store) {
			for (int i = 1; i < 30; i++) {
				// Messages 1 to 29 go straight into the store and are delivered without any HTTP,
				// after the first one sent by friendWrites.
				Store.Msg msg = server.store.newMsg(friend[0].uid, user.uid, 1, 10, "" + i);
				// Adding i to the time keeps the times distinct and rising, so the order of the 30
				// messages is fixed as 0, 1, ..., 29.
				msg.cm_time += i;
				server.store.deliver(msg, user.uid);
			}
		}
		// All 30 must be in the local database before the chat opens, since the chat pages from
		// there.
		pollUntil(() -> storedMsgs().size() == 30);
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		assertEquals(20, list.getAdapter().getCount());
		FeedsTest.pull((PullToRefreshListView) talk.findViewById(R.id.pullToRefreshListView_msg), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, list.getAdapter().getCount());
		// After the older page is added, the oldest message "0" is at the top.
		assertEquals("0", ((Msg) list.getAdapter().getItem(0)).getCm_msg());
	}

	@Test
	public void sendAPhotoFromTheAlbumAndARecordedVoiceClip() throws Exception {
		// Mounted external storage is set so the photo and voice paths find storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainFinalActivity main = logIn();
		friendWrites(main, new Store.User[1], "发张照片看看");
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		talk.findViewById(R.id.toggleButton_add_img).performClick();
		talk.findViewById(R.id.bt_add_album).performClick();
		Intent pick = shadowOf(talk).getNextStartedActivity();
		// The album button only starts a content picker; the test answers it itself with a PNG
		// written to the cache directory.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = new File(talk.getCacheDir(), "album.png");
		try (OutputStream out = new FileOutputStream(photo)) {
			// A 40 by 30 bitmap, so the width 40 can be checked on the sent message.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(talk).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitUntil(() -> list.getAdapter().getCount() == 2);
		Msg image = (Msg) list.getAdapter().getItem(1);
		// Type 20 is the image kind and 21 the voice kind in these tests.
		assertEquals(20, image.getCm_msg_type());
		assertEquals(40, (int) image.getMsgImg().getW());
		// The image's source is the key under which the server stored the upload, which proves the
		// file reached the server.
		assertTrue(server.store.files.containsKey(image.getMsgImg().getSrc()));

		talk.findViewById(R.id.toggleButton_voice).performClick();
		View hold = talk.findViewById(R.id.chat_box_btn_voice);
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; the press
		// lasts one second of looper time.
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		// A one-second hold is refused with the too-short toast and sends nothing, so the list
		// still holds two messages.
		assertEquals(talk.getString(R.string.record_time_too_short), ShadowToast.getTextOfLatestToast());
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A three-second hold goes through and is sent as a voice message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 10, 10, 0));
		waitUntil(() -> list.getAdapter().getCount() == 3);
		Msg voice = (Msg) list.getAdapter().getItem(2);
		assertEquals(21, voice.getCm_msg_type());
		// The recorded length is checked against 3 seconds within 0.2, since it follows the looper
		// time between press and release.
		assertEquals(3f, voice.getMsgVoice().getTime(), 0.2f);
		assertTrue(server.store.files.containsKey(voice.getMsgVoice().getSrc()));
		assertEquals("21", storedMsgs().get(2).get("cm_msg_type"));
	}

	@Test
	public void sendALocationPickedOnTheMap() throws Exception {
		// The last known network location is set before login, so the map screen can take it as
		// the place to send.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9042);
		here.setLongitude(116.4074);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		MainFinalActivity main = logIn();
		friendWrites(main, new Store.User[1], "你在哪");
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		talk.findViewById(R.id.toggleButton_add_img).performClick();
		talk.findViewById(R.id.bt_location).performClick();
		// Peeking keeps the intent in the queue for next(), while the copy is needed to hand the
		// map's result back to the chat.
		Intent toMap = shadowOf(talk).peekNextStartedActivity();
		GetLocationSensorSourceMapActivity map = next(talk, GetLocationSensorSourceMapActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.tv_title_right).performClick();
		// Robolectric does not return results between screens, so the map's result code and intent
		// are passed to the chat by hand.
		shadowOf(talk).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitUntil(() -> list.getAdapter().getCount() == 2);
		Msg location = (Msg) list.getAdapter().getItem(1);
		// Type 61 is the location kind; the shown text is the location's content text.
		assertEquals(61, location.getCm_msg_type());
		assertEquals("39.9042", location.getMsgLocation().getLat());
		assertEquals(location.getMsgLocation().getContent(),
				((TextView) list.getChildAt(1).findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void aMessagesMenuCopiesResendsRecallsAndDeletes() throws Exception {
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		friendWrites(main, friend, "明天见");
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		AccountTest.type(talk, R.id.et_speak, "好的");
		talk.findViewById(R.id.bt_send).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// Entry 3 copies the text into the clipboard.
		menu(talk, 1, 3);
		ClipboardManager clipboard = (ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("好的", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Entry 2 sends the same text again as a third message.
		menu(talk, 1, 2);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		Msg again = (Msg) list.getAdapter().getItem(2);
		assertEquals("好的", again.getCm_msg());
		// Entry 4 recalls the resent message: it becomes a text showing the deleted notice, both
		// in the list and in the database.
		menu(talk, 2, 4);
		waitUntil(() -> again.getCm_msg_type() == 10 && talk.getString(R.string.chatstatus_deleted_msg).equals(again.getCm_msg()));
		assertEquals(talk.getString(R.string.chatstatus_deleted_msg), storedMsgs().get(2).get("cm_msg"));
		synchronized (server.store) {
			// The server still has exactly one copy of the text for the friend, so the recalled
			// resend no longer counts there.
			assertEquals(1, server.store.inbox.get(friend[0].uid).stream().filter(m -> "好的".equals(m.cm_msg)).count());
		}
		// Recalling the friend's message is refused with a toast and leaves it unchanged.
		menu(talk, 0, 4);
		waitUntil(() -> "只能撤回自己的消息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("明天见", ((Msg) list.getAdapter().getItem(0)).getCm_msg());
		// Entry 0 deletes the friend's message only here: two rows remain in the list and in the
		// database, the first now being the app's reply.
		menu(talk, 0, 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("好的", storedMsgs().get(0).get("cm_msg"));
		assertEquals(2, storedMsgs().size());
	}

	/** The session rows of the messages tab that show the name. */
	private static View sessionNamed(ListView sessions, String name) {
		// Only rows laid out as children are searched, and null is returned when none shows the
		// name, so it can be used in a poll condition.
		for (int i = 0; i < sessions.getChildCount(); i++) {
			if (name.equals(((TextView) sessions.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
				return sessions.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theMessagesTabNamesItsSessionsAndASwipeDeletesOne() throws Exception {
		// A person session and a group session come in together; deleting the person's by swipe
		// must stick even after the list is reloaded.
		MainFinalActivity main = logIn();
		friendWrites(main, new Store.User[1], "你好");
		Store.User[] owner = new Store.User[1];
		String ownerCode = other("老王", owner);
		Store.Group group = new Store.Group();
		// The group belongs to the second user, with the logged-in user added as a member so its
		// messages reach the app.
		group.uid = owner[0].uid;
		group.cg_name = "周末爬山";
		group.members.add(user.uid);
		synchronized (server.store) {
			server.store.add(group);
		}
		// cm_obj_type 2 with the group id as cm_obj_id sends to the group.
		post("api/chatsendtext/text", "ucode", ownerCode, "cm_obj_id", group.cg_id, "cm_obj_type", 2,
				"cm_msg_type", 10, "text", "集合了");
		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		pollUntil(() -> sessionNamed(sessions, "李雷") != null && sessionNamed(sessions, "周末爬山") != null);
		MsgDaoImpl db = new MsgDaoImpl(main);
		// The app stores the sender's profile and the group it learned of, so the sessions can
		// show their names.
		assertEquals("李雷", db.query2MapList("select name from t_userInfo", null).get(0).get("name"));
		assertEquals(group.cg_id + "", db.query2MapList("select cg_id from t_group", null).get(0).get("cg_id"));
		// The group's row shows the latest message as its text.
		assertEquals("集合了", ((TextView) sessionNamed(sessions, "周末爬山").findViewById(R.id.tv_conten)).getText().toString());

		// The action view is the swipe-revealed delete button of the row.
		sessionNamed(sessions, "李雷").findViewById(R.id.action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sessions.getAdapter().getCount());
		FeedsTest.pull((PullToRefreshListView) main.findViewById(R.id.listView_msgs), true);
		shadowOf(Looper.getMainLooper()).idle();
		// The pull reloads the sessions from the database, so the deleted session staying away
		// proves it was deleted there too.
		assertEquals(1, sessions.getAdapter().getCount()); // a pull reloads the sessions
		List<Map<String, String>> left = db.query2MapList("select * from t_msg_session", null);
		assertEquals(1, left.size());
		// Only the group's session is left, keyed by the group id.
		assertEquals(group.cg_id + "", left.get(0).get("targetid"));
	}

	/** The row of the requests screen whose request says the text. */
	private static View request(ListView requests, String text) {
		// Measuring and laying out a tall list makes every row a child view, so rows past the
		// visible ones can be found.
		requests.measure(0, 0);
		requests.layout(0, 0, 480, 4000);
		for (int i = 0; i < requests.getChildCount(); i++) {
			if (text.equals(((TextView) requests.getChildAt(i).findViewById(R.id.tv_content)).getText().toString())) {
				return requests.getChildAt(i);
			}
		}
		// A missing row fails the test right away rather than returning null.
		throw new AssertionError("no request " + text);
	}

	@Test
	public void acceptAFriendAndAJoinRequestAndRefuseOne() throws Exception {
		// Two friend requests, a group join request and a notice arrive as cm_obj_type 3 messages
		// and are shown in one session; the test accepts two, refuses one and checks the stored
		// result of each.
		MainFinalActivity main = logIn();
		startPolling(main);
		Store.User[] asker = new Store.User[1];
		Store.User[] joiner = new Store.User[1];
		Store.User[] refused = new Store.User[1];
		Store.Group group = new Store.Group();
		// The group belongs to the logged-in user, so a join request for it is the user's to
		// accept.
		group.uid = user.uid;
		group.cg_name = "读书会";
		synchronized (server.store) {
			server.store.add(group);
		}
		String zhang = other("张三", asker);
		// Type 30 is a friend request, 31 a join request and 41 a notice in these tests; the
		// notice and the first request come from the same sender.
		post("api/chatsendtext/text", "ucode", zhang, "cm_obj_id", user.uid, "cm_obj_type", 3,
				"cm_msg_type", 30, "text", "我是张三");
		post("api/chatsendtext/text", "ucode", zhang, "cm_obj_id", user.uid, "cm_obj_type", 3,
				"cm_msg_type", 41, "text", "不做朋友了");
		post("api/chatsendtext/text", "ucode", other("李四", joiner), "cm_obj_id", group.cg_id, "cm_obj_type", 3,
				"cm_msg_type", 31, "text", "想加入读书会");
		post("api/chatsendtext/text", "ucode", other("王五", refused), "cm_obj_id", user.uid, "cm_obj_type", 3,
				"cm_msg_type", 30, "text", "我是王五");
		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		// The single session row shows the latest request, from 王五, and is named after the app.
		pollUntil(() -> sessions.getChildCount() == 1 && ((TextView) sessions.getChildAt(0).findViewById(R.id.tv_conten))
				.getText().toString().equals(main.getString(R.string.apply_friend1, "王五")));
		assertEquals(main.getString(R.string.app_name), ((TextView) sessions.getChildAt(0).findViewById(R.id.tv_name)).getText());

		NotificationMsgFinalActivity requests = openSession(main, NotificationMsgFinalActivity.class);
		ListView list = ((PullToRefreshListView) requests.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		// Each request text maps to the sender name its row must show once the senders' profiles
		// have loaded.
		Map<String, String> askers = Map.of("我是张三", "张三", "不做朋友了", "张三", "想加入读书会", "李四", "我是王五", "王五");
		waitUntil(() -> askers.entrySet().stream().allMatch(asking -> asking.getValue().equals(
				((TextView) request(list, asking.getKey()).findViewById(R.id.tv_name)).getText().toString()))
				&& IntStream.range(0, 4).allMatch(i -> ((Msg) list.getAdapter().getItem(i)).getUserInfo() != null));
		// A pending request's row, recycled for the notice, shows no buttons
		int notice = IntStream.range(0, 4).filter(i -> ((Msg) list.getAdapter().getItem(i)).getCm_msg_type() == 41)
				.findFirst().getAsInt();
		// Binding the notice into a row that showed a pending request checks that the buttons are
		// hidden again, not left over from the reused view.
		View recycled = list.getAdapter().getView(notice, request(list, "我是王五"), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.btn_ok).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.btn_cancel).getVisibility());
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		request(list, "我是张三").findViewById(R.id.btn_ok).performClick();
		// Accepting a friend request adds the sender to the user's friends on the server.
		waitUntil(() -> server.store.friends.getOrDefault(user.uid, java.util.Set.of()).contains(asker[0].uid));
		request(list, "想加入读书会").findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> group.members.contains(joiner[0].uid));
		// The refused sender must not end up among the user's friends, as the last line checks.
		request(list, "我是王五").findViewById(R.id.btn_cancel).performClick();
		waitUntil(() -> Stream.of("我是张三", "想加入读书会", "我是王五")
				.allMatch(text -> View.VISIBLE == request(list, text).findViewById(R.id.btn_agrd_agreed).getVisibility()));
		assertEquals(requests.getString(R.string.agrd_agreed),
				((TextView) request(list, "我是张三").findViewById(R.id.btn_agrd_agreed)).getText().toString());
		assertEquals(requests.getString(R.string.denied),
				((TextView) request(list, "我是王五").findViewById(R.id.btn_agrd_agreed)).getText().toString());
		List<Map<String, String>> stored = new MsgDaoImpl(requests).query2MapList(
				"select cm_msg, agree_type from t_msg order by cm_id", null);
		// Ordered by cm_id, rows 0, 2 and 3 are the three requests: 1 marks an accepted one and 2
		// a refused one, while row 1 is the notice.
		assertEquals("1", stored.get(0).get("agree_type"));
		assertEquals("1", stored.get(2).get("agree_type"));
		assertEquals("2", stored.get(3).get("agree_type"));
		assertFalse(server.store.friends.getOrDefault(user.uid, java.util.Set.of()).contains(refused[0].uid));
	}

	@Test
	public void addTheBigEmojiPackSendOneOfItsFacesThenRemoveThePack() throws Exception {
		// Adds the big-face pack from the store screen, sends one of its faces as an image, then
		// removes the pack and checks the store screen shows it as not added.
		MainFinalActivity main = logIn();
		friendWrites(main, new Store.User[1], "发个表情");
		// radio_w switches the main screen to the tab that holds the big-face store entry.
		main.findViewById(R.id.radio_w).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.tbr_bqsc).performClick();
		EmojiStopActivity shop = next(main, EmojiStopActivity.class);
		PullToRefreshListView pullPacks = (PullToRefreshListView) shop.findViewById(R.id.pullToRefreshListView_emojis_shop);
		ListView packs = pullPacks.getRefreshableView();
		shadowOf(Looper.getMainLooper()).idle();
		FeedsTest.pull(pullPacks, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The store lists one pack, and pulling down reloads it without adding a second copy.
		assertEquals(1, packs.getAdapter().getCount()); // a pull doesn't repeat the pack
		for (int i = 0; i < pullPacks.getChildCount(); i++) { // and its spinner stops
			assertFalse(pullPacks.getChildAt(i) instanceof ProgressBar && pullPacks.getChildAt(i).getVisibility() == View.VISIBLE);
		}
		packs.getChildAt(0).findViewById(R.id.tv_download).performClick();
		// The button text changing to the downloaded text shows that the pack has been saved.
		waitUntil(() -> shop.getString(R.string.app_downloaded).equals(
				((TextView) packs.getChildAt(0).findViewById(R.id.tv_download)).getText().toString()));

		// radio_xx returns to the messages tab so its session row can be tapped.
		main.findViewById(R.id.radio_xx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TalkActivity talk = openSession(main, TalkActivity.class);
		talk.findViewById(R.id.toggleButton_emoji).performClick();
		// rb2 switches the face panel from the small faces to the big-face pages.
		talk.findViewById(R.id.rb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ScrollLayout pages = (ScrollLayout) talk.findViewById(R.id.scrollLayout);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// The pack fills 11 pages, the last holding 6 faces.
		assertEquals(11, pages.getChildCount());
		assertEquals(6, ((GridView) pages.getChildAt(10)).getAdapter().getCount());
		GridView page = (GridView) pages.getChildAt(0);
		// Tapping a big face sends it at once as an image message, with no send button.
		page.performItemClick(page.getChildAt(1), 1, 1);
		ListView list = talkList(talk);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		Msg face = (Msg) list.getAdapter().getItem(1);
		assertEquals(20, face.getCm_msg_type());
		assertTrue(server.store.files.containsKey(face.getMsgImg().getSrc()));

		shop.findViewById(R.id.tv_title_right).performClick();
		// Peeking keeps the intent for next() while a copy is kept to return the result to the
		// store screen.
		Intent toMine = shadowOf(shop).peekNextStartedActivity();
		EmojiBigMyActivity mine = next(shop, EmojiBigMyActivity.class);
		ListView myPacks = (ListView) mine.findViewById(R.id.listViewEmojibig);
		shadowOf(Looper.getMainLooper()).idle();
		// The pack is selected and then removed with the title button, emptying the list of added
		// packs.
		myPacks.performItemClick(myPacks.getChildAt(0), 0, 0);
		mine.findViewById(R.id.img_title_right).performClick();
		assertEquals(0, myPacks.getAdapter().getCount());
		// The result is handed back by hand so the store screen refreshes the pack's button.
		shadowOf(shop).receiveResult(toMine, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shop.getString(R.string.app_download),
				((TextView) packs.getChildAt(0).findViewById(R.id.tv_download)).getText().toString());
		// The local table of added packs is empty as well.
		assertTrue(new EmojiBigInStopDaoImpl(shop).find().isEmpty());
	}

	/** Picks the friend named in the user picker that the chat opened, and hands the choice back. */
	private static void pick(TalkActivity talk, String name) {
		// The intent copy is needed to hand the picker's result back to the chat.
		Intent toPicker = shadowOf(talk).peekNextStartedActivity();
		UsersSelectFinalActivity picker = next(talk, UsersSelectFinalActivity.class);
		ListView friends = (ListView) picker.findViewById(R.id.listView_users);
		// The user has two friends in these tests, so the picker waits until both are listed and
		// laid out.
		waitUntil(() -> friends.getAdapter().getCount() == 2 && friends.getChildCount() == 2);
		for (int i = 0; i < 2; i++) {
			// Only the friend with the given name is selected; the title button then confirms the
			// choice.
			if (name.equals(((UserInfo) friends.getAdapter().getItem(i)).getName())) {
				friends.performItemClick(friends.getChildAt(i), i, i);
			}
		}
		picker.findViewById(R.id.img_title_right).performClick();
		shadowOf(talk).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void sendAFriendsCardAndForwardAMessageToAnotherFriend() throws Exception {
		// Sends a friend's card, resends it, and forwards a text and the card to another friend,
		// checking where each copy is stored.
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		friendWrites(main, friend, "把小明的名片发我");
		Store.User[] other = new Store.User[1];
		other("小明", other);
		synchronized (server.store) {
			other[0].lovelang = "你好呀";
			// The friends set is replaced under the lock, so the picker lists exactly these two.
			server.store.friends.put(user.uid, new java.util.HashSet<>(List.of(friend[0].uid, other[0].uid)));
		}
		TalkActivity talk = openSession(main, TalkActivity.class);
		ListView list = talkList(talk);
		talk.findViewById(R.id.toggleButton_add_img).performClick();
		talk.findViewById(R.id.bt_contact).performClick();
		pick(talk, "小明");
		waitUntil(() -> list.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		View card = list.getChildAt(1);
		assertEquals(View.VISIBLE, card.findViewById(R.id.layout_userInfo).getVisibility());
		assertEquals("小明", ((TextView) card.findViewById(R.id.tv_userInfo_userName)).getText().toString());
		// The card's second line shows the friend's lovelang text.
		assertEquals("你好呀", ((TextView) card.findViewById(R.id.tv_userInfo_userNum)).getText().toString());
		// Type 71 is the card kind.
		assertEquals("71", storedMsgs().get(1).get("cm_msg_type"));

		// Resending the card adds a third card row to this chat.
		menu(talk, 1, 2);
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(71, ((Msg) list.getAdapter().getItem(2)).getCm_msg_type());
		// Entry 1 forwards the friend's first message; the copy is stored for the other friend,
		// not shown in this chat.
		menu(talk, 0, 1);
		pick(talk, "小明");
		waitUntil(() -> storedMsgs().size() == 4);
		// The forwarded copy is addressed to the other friend.
		assertEquals(other[0].uid + "", storedMsgs().get(3).get("cm_obj_id"));
		assertEquals("把小明的名片发我", storedMsgs().get(3).get("cm_msg"));
		synchronized (server.store) {
			assertEquals("把小明的名片发我", server.store.inbox.get(other[0].uid).get(0).cm_msg);
		}
		menu(talk, 1, 1);
		pick(talk, "小明");
		waitUntil(() -> storedMsgs().size() == 5);
		assertEquals("71", storedMsgs().get(4).get("cm_msg_type"));
		assertEquals(other[0].uid + "", storedMsgs().get(4).get("cm_obj_id"));
		// Neither forward adds a row to the open chat, which keeps its three messages.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void theOpenChatShowsWhatArrivesAndAVoiceClipIsDownloadedOnceThenPlayed() throws Exception {
		// Mounted storage lets the clip be saved on download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source is given a 2000 ms length, and each player made is collected so its
		// state can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		String ucode = friendWrites(main, friend, "听听这个");
		TalkActivity talk = openSession(main, TalkActivity.class);
		// A draft is typed first to check that a message arriving in the open chat leaves the
		// input alone.
		AccountTest.type(talk, R.id.et_speak, "还没写完");
		// The friend sends a 2.5-second voice clip as a file upload.
		post("api/chatsendfile/voice", "ucode", ucode, "cm_obj_id", user.uid, "cm_obj_type", 1, "cm_msg_type", 21,
				"time", 2.5, "voice", "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		ListView list = talkList(talk);
		pollUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("还没写完", ((EditText) talk.findViewById(R.id.et_speak)).getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(1).findViewById(R.id.img_voice).performClick();
		// Tapping the clip downloads it and then starts a player.
		waitUntil(() -> !players.isEmpty());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		List<Map<String, String>> voices = new MsgDaoImpl(talk).query2MapList("select * from t_voice", null);
		// One t_voice row records the downloaded clip, and its file exists.
		assertEquals(1, voices.size());
		assertTrue(new File(voices.get(0).get("currsrc")).exists());

		talk.onBackPressed();
		// Going back starts the main screen again, which the test builds from that intent.
		MainFinalActivity back = next(talk, MainFinalActivity.class);
		ListView sessions = ((PullToRefreshListView) back.findViewById(R.id.listView_msgs)).getRefreshableView();
		// The session row shows the voice text for the latest message.
		assertEquals(back.getString(R.string.app_voice), ((TextView) sessions.getChildAt(0).findViewById(R.id.tv_conten)).getText().toString());
		TalkActivity again = openSession(back, TalkActivity.class);
		ListView reopened = talkList(again);
		// The voice message is taken from whichever of the two first rows has type 21.
		Msg voice = (Msg) reopened.getAdapter().getItem(((Msg) reopened.getAdapter().getItem(0)).getCm_msg_type() == 21 ? 0 : 1);
		// The reopened chat points at the same local file, so the clip is not downloaded a second
		// time.
		assertEquals(voices.get(0).get("currsrc"), voice.getMsgVoice().getCurrSrc());
	}

	@Test
	public void theNotificationKeepsQuietHoursAndOpensTheLatestChat() throws Exception {
		// A message in quiet hours gives a silent notification; once they are off a new message
		// gives a loud one, and tapping it opens the chat with its sender.
		MainFinalActivity main = logIn();
		Setings setings = MainApplication.getInstance().setings;
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		setings.setMsg_seting_notdisturbance(true);
		// The quiet hours run from one hour before now to one hour after it, so the current time
		// falls inside them.
		setings.setMsg_seting_time_start(hm.format(new Date(System.currentTimeMillis() - 3600000)));
		setings.setMsg_seting_time_end(hm.format(new Date(System.currentTimeMillis() + 3600000)));
		friendWrites(main, new Store.User[1], "睡了吗");
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 2 has no sound, light or vibration defaults while quiet hours
		// hold.
		assertEquals(0, shadowOf(notifications).getNotification(2).defaults);

		setings.setMsg_seting_notdisturbance(false);
		Store.User[] second = new Store.User[1];
		post("api/chatsendtext/text", "ucode", other("韩梅梅", second), "cm_obj_id", user.uid, "cm_obj_type", 1,
				"cm_msg_type", 10, "text", "醒醒");
		// The latest message replaces the content of the same notification id 2.
		pollUntil(() -> "醒醒".equals(shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString()));
		Notification loud = shadowOf(notifications).getNotification(2);
		assertEquals(Notification.DEFAULT_ALL, loud.defaults);
		// The tap intent is read from the pending intent and used to build the chat as the host
		// would.
		Intent tap = shadowOf(loud.contentIntent).getSavedIntent();
		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, tap).setup().get();
		// The chat opened by the tap targets the second sender, whose message is the first row.
		assertEquals(second[0].uid, talk.msgSession.getTargetid());
		assertEquals("醒醒", ((Msg) talkList(talk).getAdapter().getItem(0)).getCm_msg());
	}

	@Test
	public void aPollAfterTheSessionEndedLogsOut() throws Exception {
		// Removing the user's server sessions makes the next poll fail, and the app logs out: the
		// login screen is started and the polling service stopped.
		ActivityController<MainFinalActivity> screen = mainScreen();
		MainFinalActivity main = screen.get();
		startPolling(main);
		synchronized (server.store) {
			// Every session code mapping to the user is removed, so the app's ucode is no longer
			// known.
			server.store.sessions.values().removeIf(uid -> uid == user.uid);
		}
		pollUntil(() -> MainApplication.getInstance().userInfo == null);
		assertTrue(main.isFinishing());
		// The login start and service stop are only checked after destroy, so they are expected
		// from the screen's teardown.
		screen.pause().stop().destroy(); // as the host ends a finished screen
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		assertEquals(GetMsgService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aFriendsMessageArrivesOnceWithANotificationAndReadingItClearsTheBadge() throws Exception {
		// Checks that a message is stored only once across two polls, raises the badge and a
		// notification, that a read receipt does not lower the unread count, and that opening the
		// chat clears it.
		ActivityController<MainFinalActivity> screen = mainScreen();
		MainFinalActivity main = screen.get();
		Store.User[] friend = new Store.User[1];
		String ucode = other("李雷", friend);
		JsonObject sent = post("api/chatsendtext/text", "ucode", ucode, "cm_obj_id", user.uid, "cm_obj_type", 1,
				"cm_msg_type", 10, "text", "晚上一起吃饭");
		// The server's reply to the send gives the sender as the friend's uid.
		assertEquals(friend[0].uid, sent.getAsJsonObject("data").get("cm_user_id").getAsLong());
		startPolling(main);

		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		pollUntil(() -> sessions.getAdapter().getCount() == 1);
		// One more poll after the message arrived must not store it again.
		poll();
		assertEquals(1, storedMsgs().size());
		assertEquals("晚上一起吃饭", storedMsgs().get(0).get("cm_msg"));
		TextView badge = (TextView) main.findViewById(R.id.tv_unreadCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("晚上一起吃饭", shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());

		JsonObject receipts = post("api/chatgetmsg/msg", "ucode", ucode);
		// The friend's fetch returns a type 80 read receipt whose text includes the cm_id of the
		// message it sent.
		assertEquals(80, receipts.getAsJsonArray("data").get(0).getAsJsonObject().get("cm_msg_type").getAsInt());
		assertTrue(receipts.getAsJsonArray("data").get(0).getAsJsonObject().get("cm_msg").getAsString()
				.contains(sent.getAsJsonObject("data").get("cm_id").getAsString()));
		synchronized (server.store) {
			// A type 80 receipt is delivered to the user straight from the store, to check that
			// receipts do not count as unread messages.
			server.store.deliver(server.store.newMsg(friend[0].uid, user.uid, 1, 80, "{\"cm_id\":0}"), user.uid);
		}
		poll();
		assertEquals("1", new MsgDaoImpl(main).query2MapList("select unread_count from t_msg_session", null)
				.get(0).get("unread_count")); // a read receipt leaves the unread count

		TalkActivity talk = openSession(main, TalkActivity.class);
		talk.onBackPressed();
		// The intent from the chat's back press is delivered to the existing main screen, which
		// then refreshes its badge.
		screen.newIntent(shadowOf(talk).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
		// Opening the chat reset the session's unread count to 0 in the database.
		assertEquals("0", new MsgDaoImpl(main).query2MapList("select unread_count from t_msg_session", null).get(0).get("unread_count"));
	}
}
