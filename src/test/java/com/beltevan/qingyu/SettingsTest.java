/*
 * Robolectric tests drive the settings, app management, about and update, rating, feedback,
 * welcome picture and topic report screens by clicking their views, then check what the screens
 * show, what the shared server's store holds and what the "user_share" preferences keep. Each test
 * starts with logIn, which puts a fresh user into the store and keeps it in the static user field
 * that later helpers and assertions read. fromMe and open click a row and take the screen started
 * next, while choose, tap and idle drive dialogs and the paused main looper. Several tests call
 * restart to rerun the Application's onCreate, then reopen a screen to check that the choices were
 * read back from storage. Writes to server.store are made while holding its monitor.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.activity.BigIMGSetingActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.TimePicker2TimePickerDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.gkht.GKHTInfoFinalActivity;
import com.beltevan.qingyu.gkht.GKHTsFinalActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.beltevan.qingyu.manage.APPManageActivity;
import com.beltevan.qingyu.manage.APPaboutActivity;
import com.beltevan.qingyu.manage.FeedBackActivity;
import com.beltevan.qingyu.manage.HYYActivity;
import com.beltevan.qingyu.manage.QuPFActivity;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.seting.BaseSetingActivity;
import com.beltevan.qingyu.seting.MsgSetingActivity;
import com.beltevan.qingyu.seting.PrivacySetingActivity;
import com.beltevan.qingyu.seting.SetingActivity;
import com.beltevan.qingyu.server.FeedsApi;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.service.AppUpdateService;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.UpdatePwd_ofPhoneActivity;
import com.beltevan.qingyu.view.activity.UsersHMDActivity;
import com.beltevan.qingyu.view.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Settings and the app: the settings screens, app management, about and update, rating,
 * feedback, the welcome picture, and reporting.
 */
public class SettingsTest extends AppTestBase {

	/** A user the server knows, logged in through the login screen. */
	private static Store.User user;

	/**
	 * Registers a new user with the server and logs in as them. The static user is overwritten on
	 * each call, so every later helper and assertion in a test refers to the user of its latest
	 * logIn.
	 */
	private static MainFinalActivity logIn() {
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.email = phone + "@mail.example";
		user.password = "secret1";
		// The name takes the phone's characters from index 7 on; for an 11-character phone that is
		// its last four.
		user.name = "用户" + phone.substring(7);
		synchronized (server.store) {
			server.store.add(user);
		}
		return ContactsTest.logIn(user);
	}

	/**
	 * Runs every task queued on the paused main looper; work posted by a click is not visible
	 * until this runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The W tab's row, and the screen it opens. */
	private static <T extends Activity> T fromMe(MainFinalActivity main, int row, Class<T> screen) {
		// The row sits under the W tab, so that tab is selected and its switch is run on the
		// looper before the row is clicked.
		main.findViewById(R.id.radio_w).performClick();
		idle();
		main.findViewById(row).performClick();
		return next(main, screen);
	}

	/**
	 * Unlike fromMe, no tab is selected first, so the row must already be on the given screen; the
	 * same screen can be reused to open several rows in turn.
	 */
	private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		from.findViewById(row).performClick();
		return next(from, screen);
	}

	/** Taps a row that ignores a tap within 800 ms (of real time) of the last one, as a user would. */
	static void tap(Activity a, int id) throws InterruptedException {
		// The sleep is wall-clock time and is not affected by the Robolectric looper, so each call
		// adds 800 ms to the test's running time.
		Thread.sleep(800);
		a.findViewById(id).performClick();
	}

	/** Whether the pixel is about this colour (pictures are saved as JPEG). */
	private static boolean near(int pixel, int color) {
		// Every colour channel must differ by less than 16 and alpha is ignored; for Color.BLUE, a
		// pixel of (10, 5, 240) passes, since 10, 5 and 15 are all below 16.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
	}

	/** Waits until the view shows a picture of about this colour. */
	private static void waitForPicture(ImageView view, int color) {
		// Polls through waitUntil and samples only the centre pixel; while the view has no
		// drawable or a drawable that is not a BitmapDrawable, the check returns false and the
		// wait goes on.
		waitUntil(() -> {
			Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap()
					: null;
			if (shown == null) {
				return false;
			}
			return near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), color);
		});
	}

	/**
	 * The first idle lets the dialog appear before its list is looked up; getChildAt needs the row
	 * at that position to be laid out. The position is also passed as the item id. The second idle
	 * runs whatever the choice posts.
	 */
	private static void choose(int position) {
		idle();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		choices.performItemClick(choices.getChildAt(position), position, position);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static SharedPreferences prefs() {
		// The same preferences file the app writes its settings to, so tests can read the stored
		// values directly.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE);
	}

	/** Restarts the app's process state: the Application reads its settings again. */
	private static void restart() {
		// Only the Application's onCreate runs again on the same instance; activities already
		// built stay alive and can still be clicked.
		MainApplication.getInstance().onCreate();
	}

	/** Taps the screen's picture, picks a new one from the gallery, and hands it back. */
	private static void pickPicture(Activity screen, int color) throws Exception {
		// Tapping the picture starts SelectPicPopupWindow, whose pick button starts an ACTION_PICK
		// gallery request. The gallery's answer is a 40 by 30 PNG filled with the colour; the
		// picker must finish after it, and the picker's own result is then handed back to the
		// screen.
		screen.findViewById(R.id.img_current).performClick();
		Intent toPicker = shadowOf(screen).getNextStartedActivity();
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, toPicker).setup().get();
		picker.findViewById(R.id.btn_pick_photo).performClick();
		Intent toGallery = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, toGallery.getAction());
		// The colour is part of the file name, so Color.BLUE gives "gallery_-16776961.png" and
		// pictures of different colours do not overwrite each other.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery_" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Robolectric does not route results between activities, so each result is passed by hand
		// with the intent that asked for it.
		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	@Test
	public void settingsOpensEachScreenAndSwitchesAccount() throws Exception {
		MainFinalActivity main = logIn();
		SetingActivity seting = fromMe(main, R.id.tbr_seting, SetingActivity.class);
		// Each sub-screen is opened from the same settings screen, so the three clicks all start
		// from seting.
		open(seting, R.id.tbr_setMsg, MsgSetingActivity.class);
		open(seting, R.id.tbr_setPrivacy, PrivacySetingActivity.class);
		open(seting, R.id.tbr_setBase, BaseSetingActivity.class);

		// The exit row ignores quick taps, so tap waits first; the first choice of its dialog
		// switches the account.
		tap(seting, R.id.tbr_exitApp);
		choose(0);
		next(seting, LoginActivity.class);
		// After the switch, the main screen is finishing and the in-memory user is cleared, while
		// the stored user_info JSON still names this uid.
		assertTrue(main.isFinishing());
		assertNull(MainApplication.getInstance().userInfo);
		assertTrue(prefs().getString("user_info", "").contains("\"uid\":" + user.uid));
	}

	@Test
	public void chatBackgroundIsPickedAndSaved() throws Exception {
		MainFinalActivity main = logIn();
		BaseSetingActivity base = open(fromMe(main, R.id.tbr_seting, SetingActivity.class), R.id.tbr_setBase,
				BaseSetingActivity.class);
		// The extra "data" carries the preference key that the picture screen saves the path
		// under, here img_path_chat.
		base.findViewById(R.id.tbr_icon).performClick();
		Intent toBig = shadowOf(base).getNextStartedActivity();
		assertEquals("img_path_chat", toBig.getStringExtra("data"));
		BigIMGSetingActivity big = Robolectric.buildActivity(BigIMGSetingActivity.class, toBig).setup().get();
		pickPicture(big, Color.BLUE);
		((TitelCustom) big.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		assertTrue(big.isFinishing());

		String path = prefs().getString("img_path_chat", "");
		// The picture is copied under QingYu/pic/final/ on external storage and must be non-empty.
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/QingYu/pic/final/"));
		assertTrue(new File(path).length() > 0);
		// The saved result is handed back to the base screen by hand, so its preview shows the new
		// picture.
		shadowOf(base).receiveResult(toBig, shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
		waitForPicture((ImageView) base.findViewById(R.id.img_icon), Color.BLUE);
		// A chat opened afterwards uses the saved picture as the background of its root layout.
		Bitmap background = ((BitmapDrawable) chatFromNotification(main).findViewById(R.id.layout_root).getBackground())
				.getBitmap();
		assertTrue(near(background.getPixel(background.getWidth() / 2, background.getHeight() / 2), Color.BLUE));
	}

	@Test
	public void textSizeWifiOnlyPicturesAndClearingTheCache() throws Exception {
		MainFinalActivity main = logIn();
		SetingActivity seting = fromMe(main, R.id.tbr_seting, SetingActivity.class);
		BaseSetingActivity base = open(seting, R.id.tbr_setBase, BaseSetingActivity.class);
		// The text size starts as middle; the third choice in the dialog is big, which is shown,
		// stored under chat_text_size and applied to chat bubbles as 20 sp.
		assertEquals(base.getString(R.string.middle), text(base, R.id.tv_textSize));
		tap(base, R.id.tbr_textSize);
		choose(2);
		assertEquals(base.getString(R.string.big), text(base, R.id.tv_textSize));
		assertEquals(base.getString(R.string.big), prefs().getString("chat_text_size", ""));
		TalkActivity chat = chatFromNotification(main);
		// getRefreshableView gives the inner ListView; its first row holds the friend's message
		// sent by chatFromNotification.
		ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.pullToRefreshListView_msg)).getRefreshableView();
		TextView said = (TextView) messages.getChildAt(0).findViewById(R.id.tv_content);
		assertEquals("你好", said.getText().toString());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, chat.getResources().getDisplayMetrics()),
				said.getTextSize(), 0.01f);

		assertFalse(checked(base, R.id.sb_download_pic_ofWIFI));
		base.findViewById(R.id.sb_download_pic_ofWIFI).performClick();
		// A freshly opened base screen reads the switch back as on, showing the click was stored.
		assertTrue(checked(open(seting, R.id.tbr_setBase, BaseSetingActivity.class), R.id.sb_download_pic_ofWIFI));

		// The one message delivered for the chat above is in the local database; the first choice
		// of the clear-cache dialog removes it.
		MsgDaoImpl msgs = new MsgDaoImpl(base);
		assertEquals(1, msgs.find().size());
		tap(base, R.id.tbr_clearCache);
		choose(0);
		assertEquals(0, msgs.find().size());

		// After restart, a new base screen still shows big and the switch still on.
		restart();
		BaseSetingActivity again = open(seting, R.id.tbr_setBase, BaseSetingActivity.class);
		assertEquals(base.getString(R.string.big), text(again, R.id.tv_textSize));
		assertTrue(checked(again, R.id.sb_download_pic_ofWIFI));
	}

	/** A message from the sender reaches the user through GetMsgService; returns its notification. */
	private static Notification notificationOfNextMessage(GetMsgService service, long sender) {
		// The message is created for and delivered to the current user, so the service's next poll
		// returns it.
		synchronized (server.store) {
			server.store.deliver(server.store.newMsg(sender, user.uid, 1, 10, "你好"), user.uid);
		}
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first makes sure the notification found below comes from this message and not
		// from an earlier one.
		nm.cancelAll();
		waitUntil(() -> {
			// Each check advances the looper by 500 ms so the service's polling can run, then
			// waits until a notification with id 2 exists.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(nm).getNotification(2) != null;
		});
		return shadowOf(nm).getNotification(2);
	}

	/** A friend writes; the main screen's polling service brings it, and its notification opens the chat. */
	private static TalkActivity chatFromNotification(MainFinalActivity main) {
		// The friend has only a name; this user is the sender of the message that opens the chat.
		Store.User friend = new Store.User();
		friend.name = "李雷";
		synchronized (server.store) {
			server.store.add(friend);
		}
		Intent polling;
		// The main screen may start other services first, so started services are skipped until
		// the GetMsgService intent is found.
		do {
			polling = shadowOf(main).getNextStartedService();
		} while (!GetMsgService.class.getName().equals(polling.getComponent().getClassName()));
		GetMsgService service = Robolectric.buildService(GetMsgService.class, polling).create().startCommand(0, 1).get();
		Notification notification = notificationOfNextMessage(service, friend.uid);
		// The service is destroyed once the notification is taken, so it stops polling for the
		// rest of the test.
		service.onDestroy();
		// The notification's content intent is the one saved in its PendingIntent, and a
		// TalkActivity built from it is the chat a tap would open.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(TalkActivity.class, open).setup().get();
	}

	@Test
	public void messageSettingsSurviveARestartAndTheServiceFollowsThem() throws Exception {
		MainFinalActivity main = logIn();
		MsgSetingActivity msgSeting = open(fromMe(main, R.id.tbr_seting, SetingActivity.class), R.id.tbr_setMsg,
				MsgSetingActivity.class);
		// Sound and vibration start on; the test turns sound off, turns do-not-disturb on and sets
		// its hours.
		assertTrue(checked(msgSeting, R.id.sb_voice));
		assertTrue(checked(msgSeting, R.id.sb_shake));
		msgSeting.findViewById(R.id.sb_voice).performClick();
		msgSeting.findViewById(R.id.sb_notDisturbance).performClick();
		tap(msgSeting, R.id.tbr_notDisturbance_time);
		idle();
		// The time dialog is looked up under the tag EditTextDialogFragment's class name and cast
		// to the two-picker dialog.
		TimePicker2TimePickerDialogFragment times = (TimePicker2TimePickerDialogFragment) msgSeting
				.getFragmentManager().findFragmentByTag(EditTextDialogFragment.class.getName());
		// 00:00 to 23:59 covers the whole day, so do-not-disturb is active whenever the service
		// below posts.
		times.timePicker1.setHour(0);
		times.timePicker1.setMinute(0);
		times.timePicker2.setHour(23);
		times.timePicker2.setMinute(59);
		times.getDialog().findViewById(R.id.bottom_ok).performClick();
		assertEquals("00:00-23:59", text(msgSeting, R.id.tv_notDisturbance_time));

		restart();
		// A new settings screen after restart must read back each of the four stored values.
		MsgSetingActivity again = Robolectric.buildActivity(MsgSetingActivity.class).setup().get();
		assertFalse(checked(again, R.id.sb_voice));
		assertTrue(checked(again, R.id.sb_shake));
		assertTrue(checked(again, R.id.sb_notDisturbance));
		assertEquals("00:00-23:59", text(again, R.id.tv_notDisturbance_time));

		// With do-not-disturb active, the notification's defaults are 0, so it neither sounds nor
		// vibrates. Once do-not-disturb is turned off, only DEFAULT_VIBRATE is set, because sound
		// is still off and vibration is still on. Sender 99 is simply another uid.
		GetMsgService service = Robolectric.buildService(GetMsgService.class).create().startCommand(0, 1).get();
		assertEquals(0, notificationOfNextMessage(service, 99).defaults);
		again.findViewById(R.id.sb_notDisturbance).performClick();
		assertEquals(Notification.DEFAULT_VIBRATE, notificationOfNextMessage(service, 99).defaults);
		service.onDestroy();
	}

	@Test
	public void hidingAndAlbumPrivacyAreStoredAndSurviveARestart() throws Exception {
		MainFinalActivity main = logIn();
		SetingActivity seting = fromMe(main, R.id.tbr_seting, SetingActivity.class);
		MsgSetingActivity msgSeting = open(seting, R.id.tbr_setMsg, MsgSetingActivity.class);
		// photo_prive gives the labels for hide types, indexed by the value the server stores.
		String[] labels = msgSeting.getResources().getStringArray(R.array.photo_prive);
		assertEquals(labels[0], text(msgSeting, R.id.tv_hiding));
		tap(msgSeting, R.id.tbr_hiding);
		idle();
		// The hiding dialog offers exactly two choices. The second one sets hide type 3, so the
		// label shown is labels[3] and the server stores 3.
		assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getCount());
		choose(1);
		waitUntil(() -> labels[3].equals(text(msgSeting, R.id.tv_hiding)));
		assertEquals(3, server.store.user(user.uid).hide_type);
		assertEquals("隐身设置成功", ShadowToast.getTextOfLatestToast());

		// The album switch starts on; turning it off makes the server's photo_prive 0.
		assertTrue(checked(msgSeting, R.id.sb_showAlbum_toStranger));
		msgSeting.findViewById(R.id.sb_showAlbum_toStranger).performClick();
		waitUntil(() -> server.store.user(user.uid).photo_prive == 0);

		// Both the message settings and the privacy settings open the password screen; the one
		// from privacy is titled set_pwd.
		open(msgSeting, R.id.tbr_updatePwd, UpdatePwd_ofPhoneActivity.class);
		UpdatePwd_ofPhoneActivity pwd = open(
				open(seting, R.id.tbr_setPrivacy, PrivacySetingActivity.class), R.id.tbr_updatePwd,
				UpdatePwd_ofPhoneActivity.class);
		assertEquals(pwd.getString(R.string.set_pwd),
				((TitelCustom) pwd.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());

		restart();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The welcome screen moves on to the main screen only after the looper has run 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		main = next(welcome, MainFinalActivity.class);
		PrivacySetingActivity privacy = open(fromMe(main, R.id.tbr_seting, SetingActivity.class),
				R.id.tbr_setPrivacy, PrivacySetingActivity.class);
		// Values are read back after restart. Choosing the first option then returns hide type 0
		// to the server and labels[0] to the screen.
		assertEquals(labels[3], text(privacy, R.id.tv_hiding));
		assertFalse(checked(privacy, R.id.sb_showAlbum_toStranger));
		tap(privacy, R.id.tbr_hiding);
		choose(0);
		waitUntil(() -> labels[0].equals(text(privacy, R.id.tv_hiding)));
		assertEquals(0, server.store.user(user.uid).hide_type);
	}

	@Test
	public void appManagementOpensTheBlacklistAndAboutAndSwitchesTheShopsShow() {
		MainFinalActivity main = logIn();
		APPManageActivity manage = fromMe(main, R.id.tbr_gl, APPManageActivity.class);
		// For a plain user the tbr_syzs row is hidden.
		assertEquals(android.view.View.GONE, manage.findViewById(R.id.tbr_syzs).getVisibility());
		open(manage, R.id.tbr_hmd, UsersHMDActivity.class);
		open(manage, R.id.tbr_gy, APPaboutActivity.class);

		Store.Shop shop = new Store.Shop();
		shop.uid = user.uid;
		shop.name = "小店";
		// The user type 110 and a shop under the user's uid are set together under the lock.
		// Logging in again then shows the row with its switch sb2 off.
		synchronized (server.store) {
			user.type = 110;
			server.store.shops.put(user.uid, shop);
		}
		main = ContactsTest.logIn(user);
		manage = fromMe(main, R.id.tbr_gl, APPManageActivity.class);
		assertEquals(android.view.View.VISIBLE, manage.findViewById(R.id.tbr_syzs).getVisibility());
		assertFalse(checked(manage, R.id.sb2));
		manage.findViewById(R.id.sb2).performClick();
		// Clicking sb2 must set the shop's is_show on the server and the app's cached user info to
		// "1". A freshly opened screen then shows the switch on.
		waitUntil(() -> shop.is_show == 1 && "1".equals(MainApplication.getInstance().getUserInfo().getIs_show()));
		assertTrue(checked(fromMe(main, R.id.tbr_gl, APPManageActivity.class), R.id.sb2));
	}

	/**
	 * Opens the about screen through the W tab's management row.
	 */
	private static APPaboutActivity about(MainFinalActivity main) {
		return open(fromMe(main, R.id.tbr_gl, APPManageActivity.class), R.id.tbr_gy, APPaboutActivity.class);
	}

	@Test
	public void aboutShowsTheVersionAndTheServiceDownloadsANewerOne() throws Exception {
		MainFinalActivity main = logIn();
		synchronized (server.store) {
			server.store.appVersion = "1.0";
		}
		APPaboutActivity about = about(main);
		// With the server's version equal to the one shown, the update row answers that this is
		// the latest version.
		assertEquals("1.0", text(about, R.id.version_number));
		about.findViewById(R.id.tbr_bbgx).performClick();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(about.getString(R.string.latest_version), shadowOf(latest).getMessage().toString());

		byte[] apk = "a newer package".getBytes();
		synchronized (server.store) {
			// A higher server version and a package served at api/action/down make a newly opened
			// about screen report a newer version on its own and prompt for it.
			server.store.appVersion = "1.0.2";
			server.store.files.put("api/action/down", apk);
		}
		APPaboutActivity newer = about(main);
		waitUntil(() -> about.getString(R.string.found_last_version).equals(text(newer, R.id.text_isnewversion)));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(newer.getString(R.string.get_newVersion), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent toService;
		// Other services may be started first, so they are skipped until the AppUpdateService
		// intent is found.
		do {
			toService = shadowOf(newer).getNextStartedService();
		} while (!AppUpdateService.class.getName().equals(toService.getComponent().getClassName()));

		Robolectric.buildService(AppUpdateService.class, toService).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The array lets the lambda store the install intent it finds. The intent carries the APK
		// MIME type, and the file it points to must hold the served bytes.
		waitUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		assertEquals(newer.getString(R.string.download_suc), ShadowToast.getTextOfLatestToast());

		// Sent without a content length, the package is installed once all of it is in
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of 0 in sendResponseHeaders makes the JDK server send a chunked body of unknown
		// length. The first 4 bytes are sent, then the rest after 2.5 s, so the package must not
		// be installed after only part of it has arrived.
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(apk, 0, 4);
				out.flush();
				Thread.sleep(2500);
				out.write(apk, 4, apk.length - 4);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		slow.start();
		// Port 0 lets the system pick a free port; the same intent is reused with its url extra
		// pointed at that server.
		toService.putExtra("url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/down");
		Robolectric.buildService(AppUpdateService.class, toService).create().startCommand(0, 1);
		waitUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
		slow.stop(0);
	}

	@Test
	public void ratingSumsAndCountsTheScores() {
		MainFinalActivity main = logIn();
		int before;
		synchronized (server.store) {
			before = server.store.ratings.size();
		}
		QuPFActivity rate = open(about(main), R.id.tbr_qpf, QuPFActivity.class);
		// The count of users shown must match the number of ratings in the store before this test
		// adds one.
		waitUntil(() -> String.valueOf(before).equals(text(rate, R.id.tv_score_usersNum)));
		((TitelCustom) rate.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		// Submitting without a rating keeps the screen open; a 3.5 rating with text is then
		// accepted and the screen closes.
		assertFalse(rate.isFinishing());
		((RatingBar) rate.findViewById(R.id.ratingBar_my)).setRating(3.5f);
		((EditText) rate.findViewById(R.id.edt_content)).setText("很好用");
		((TitelCustom) rate.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		waitUntil(rate::isFinishing);
		assertEquals("评分成功", ShadowToast.getTextOfLatestToast());

		// Every rating but this user's is dropped and a 90-point one from uid 1 is added, leaving
		// a count of 2.
		synchronized (server.store) {
			server.store.ratings.removeIf(r -> !r.get("uid").equals(user.uid));
			server.store.ratings.add(Map.of("uid", 1L, "score", 90, "contents", "不错"));
		}
		QuPFActivity again = open(about(main), R.id.tbr_qpf, QuPFActivity.class);
		waitUntil(() -> "2".equals(text(again, R.id.tv_score_usersNum)));
		// The expected 4.0 fits averaging both scores on a 100-point scale: 3.5 stars as 70, (70 +
		// 90) / 2 = 80, and 80 / 20 = 4.0 stars.
		assertEquals(4.0f, ((RatingBar) again.findViewById(R.id.ratingBar)).getRating(), 0.01f);
	}

	@Test
	public void feedbackIsStoredAndAnEmptyOneIsRefused() {
		MainFinalActivity main = logIn();
		FeedBackActivity feedback = open(about(main), R.id.tbr_bzyfk, FeedBackActivity.class);
		// An empty submission shows the inputwarn toast and leaves the screen open.
		feedback.findViewById(R.id.btn_submit).performClick();
		idle();
		String warn = feedback.getString(R.string.inputwarn);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().map(t -> (TextView) t.getView().findViewById(R.id.message))
				.anyMatch(m -> m != null && warn.equals(m.getText().toString()))); // a list's reply may toast after it
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedbackContent)).setText("希望增加夜间模式");
		// The counter counts characters: the text has 8 of a 160 limit.
		assertEquals("已输入8/160个字", text(feedback, R.id.current_charnum));
		feedback.findViewById(R.id.btn_submit).performClick();
		waitUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_suc), ShadowToast.getTextOfLatestToast());
		// The stored entry must be exactly the uid with the content.
		assertTrue(server.store.feedback.contains(Map.of("uid", user.uid, "content", "希望增加夜间模式")));
	}

	@Test
	public void theWelcomePictureShowsAtTheNextStart() throws Exception {
		MainFinalActivity main = logIn();
		HYYActivity hyy = open(about(main), R.id.tbr_hyy, HYYActivity.class);
		// The picked picture is saved and its path is stored under img_path_name.
		pickPicture(hyy, Color.MAGENTA);
		((TitelCustom) hyy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		assertTrue(hyy.isFinishing());
		String path = prefs().getString("img_path_name", "");
		assertTrue(new File(path).length() > 0);

		// A fresh welcome screen must show that picture as the first page of its pager.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) welcome
				.findViewById(R.id.contentPager);
		waitForPicture((ImageView) pager.getChildAt(0), Color.MAGENTA);
	}

	@Test
	public void reportATopicFromItsPage() {
		MainFinalActivity main = logIn();
		FeedsApi.Topic topic = new FeedsApi.Topic();
		// The topic's time is 100000 s ahead of now, and the same value is used as its id.
		topic.time = System.currentTimeMillis() / 1000 + 100000;
		topic.topicid = topic.time;
		topic.uid = user.uid;
		topic.title = "卖东西";
		synchronized (server.store) {
			server.store.topics.add(topic);
		}
		main.findViewById(R.id.radio_fx).performClick();
		idle();
		GKHTsFinalActivity square = open(main, R.id.tbr_gkht, GKHTsFinalActivity.class);
		ListView list = ((PullToRefreshListView) square.findViewById(R.id.pullToRefreshListView_gkhts))
				.getRefreshableView();
		// Waits until the list has at least one data row after its header views, then clicks the
		// first one; its view is built from the adapter because performItemClick needs one.
		waitUntil(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		GKHTInfoFinalActivity info = next(square, GKHTInfoFinalActivity.class);

		((TitelCustom) info.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		// The title's right button opens the report dialog. Sending with no reason shows
		// shenqingjubao_promt_empty and keeps the dialog open.
		android.app.Dialog report = ShadowDialog.getLatestDialog();
		report.findViewById(R.id.button2).performClick();
		assertEquals(info.getString(R.string.shenqingjubao_promt_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(report.isShowing());
		((EditText) report.findViewById(R.id.edit_reason)).setText("发广告");
		// With a reason, the dialog closes and the last report in the store holds the reporter's
		// uid, the topic id as a string and the reason; the topic page stays open.
		report.findViewById(R.id.button2).performClick();
		assertFalse(report.isShowing());
		waitUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> stored = server.store.reports.get(server.store.reports.size() - 1);
		assertEquals(user.uid, stored.get("from"));
		assertEquals(String.valueOf(topic.topicid), stored.get("topic_id"));
		assertEquals("发广告", stored.get("contents"));
		assertFalse(info.isFinishing());
	}
}
