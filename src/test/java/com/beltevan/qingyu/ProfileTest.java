/*
 * Exercises the W tab and the screens it opens, and checks each edit both on screen and in the
 * server store. logIn(type) seeds a user, plus a VIP shop for type 110, logs him in and opens the
 * W tab. The static user and shop fields hold the latest ones and are what the waits read. Helpers
 * act like a person at the device. typeIn and choose open a row's dialog and confirm it.
 * pickPicture and pickAddress run a picker screen and hand its result intent back to the caller
 * through receiveResult. shown finds the right dialog among those shown. Edits reach the server
 * asynchronously, so tests poll the store with waitUntil rather than asserting at once.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.activity.AddressActivity;
import com.beltevan.qingyu.definewidget.activity.AgreementInfoActivity;
import com.beltevan.qingyu.definewidget.activity.BigIMGSetingActivity;
import com.beltevan.qingyu.definewidget.activity.Map2Activity;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.Dialog_Wheel_one;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.seting.BaseSetingActivity;
import com.beltevan.qingyu.seting.PrivacySetingActivity;
import com.beltevan.qingyu.seting.SetingActivity;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.userinfo.UserAlbumUniteActivity;
import com.beltevan.qingyu.userinfo.UserInfoUniteActivity;
import com.beltevan.qingyu.view.activity.AddressActivity2;
import com.beltevan.qingyu.view.activity.HYselectActivity;
import com.beltevan.qingyu.view.activity.ImgsShowActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.RegisterActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoMyActivity;
import com.beltevan.qingyu.view.activity.UsersFinalActivity;
import com.beltevan.qingyu.view.activity.WelcomeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The W tab: one's profile and shop, albums, the chat background, and the pickers that hand
 * their choice back to their callers.
 */
public class ProfileTest extends AppTestBase {

	/** The user of the last logIn, as the server knows him. */
	private static Store.User user;
	/** His shop, when he is one (type 110). */
	private static Store.Shop shop;

	/** A new user of the given type, logged in through the login screen, on the W tab. */
	private static MainFinalActivity logIn(int type) {
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.password = "secret1";
		user.name = "用户" + phone.substring(7);
		// This lovelang is the text a later test expects in the W tab's tv_conten.
		user.lovelang = "你好";
		user.type = type;
		synchronized (server.store) {
			server.store.add(user);
			// Only type 110 gets a shop, flagged VIP until 90 days ahead: 90 × 24 × 3600 × 1000 =
			// 7,776,000,000 ms, more than an int holds, hence the long literal 90L.
			if (type == 110) {
				shop = new Store.Shop();
				shop.uid = user.uid;
				shop.name = "店" + phone.substring(7);
				shop.vip_time = System.currentTimeMillis() + 90L * 24 * 3600 * 1000;
				user.is_vip = 1;
				server.store.shops.put(user.uid, shop);
			}
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MainFinalActivity main = AccountTest.login(login, phone, "secret1");
		main.findViewById(R.id.radio_w).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view and returns the class name of the screen it starts. */
	private static String opens(Activity a, View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Null when the tap started no screen; the short class name is relative to the package,
		// such as ".seting.SetingActivity", the form the rows table below uses.
		return next == null ? null : next.getComponent().getShortClassName();
	}

	/** The W tab's own views (each tab has a title of its own). */
	private static View wTab(MainFinalActivity main) {
		return (View) main.findViewById(R.id.layout_userInfo).getParent();
	}

	/** The dialog showing last that holds the view (progress dialogs come and go in between). */
	private static Dialog shown(int view) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest shown dialog to the oldest and skips dismissed ones, so the first
		// match is the most recent dialog that is still showing and holds the view.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(view) != null) {
				return dialogs.get(i);
			}
		}
		// The message carries the numeric view id, not its resource name.
		throw new AssertionError("no dialog shows " + view);
	}

	/** Types into the text dialog that tapping the row shows, and confirms. */
	private static void typeIn(Activity a, int row, String text) {
		a.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = shown(R.id.edt);
		((EditText) dialog.findViewById(R.id.edt)).setText(text);
		dialog.findViewById(R.id.bottom_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the list dialog that tapping the row shows. */
	private static void choose(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) shown(R.id.listView).findViewById(R.id.listView);
		// The position and the id are both passed as item; getChildAt counts only laid-out
		// children, so this matches the position only while the list shows its top.
		list.performItemClick(list.getChildAt(item), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the picture's middle has the colour, but for JPEG's small changes. */
	private static boolean shows(Bitmap shown, int color) {
		// Only the centre pixel is checked, and each channel may differ by up to 15: against pure
		// red (255), a pixel passes if its red is at least 241 and its green and blue are at most
		// 15.
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
	}

	/** A small grey picture file, as a gallery would hold it. */
	static File picture(String name) throws Exception {
		return picture(name, Color.GRAY);
	}

	static File picture(String name, int color) throws Exception {
		// A 40 × 30 ARGB image filled with the colour, written as PNG into the app's cache dir;
		// PNG is lossless and ignores the quality argument, and a repeated name overwrites the
		// earlier file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Picks the picture from the gallery through the picker that the screen started last, and
	 * hands the picker's result back to the screen.
	 */
	static void pickPicture(Activity from, File picture) {
		// The picker must be the activity the screen started most recently, or the wrong intent is
		// built and answered.
		Intent toPicker = shadowOf(from).getNextStartedActivity();
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, toPicker).setup().get();
		picker.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(picker).getNextStartedActivity();
		// The gallery result is a file Uri of the picture; the picker makes its own result only
		// after it handles this one, so the hand-back on the next line must come after it.
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(from).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/** The device's last known place, which the map's location stand-in hands on. */
	private static void placeDevice() {
		// Placed at 39.9, 116.4 with the current time; the shop test expects its address as
		// "39.900000, 116.400000" and its lat as "39.9" from this.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	/** Picks the first province, city and district on the address screen that the screen started last. */
	static void pickAddress(Activity from) {
		Intent toAddress = shadowOf(from).getNextStartedActivity();
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class, toAddress).setup().get();
		for (int row : new int[] {R.id.tbr_province, R.id.tbr_city, R.id.tbr_district}) {
			// The tap is repeated until the latest dialog is a showing Dialog_Wheel_one, so a tap
			// made before the row can show its wheel is simply tried again.
			waitUntil(() -> {
				address.findViewById(row).performClick();
				return ShadowDialog.getLatestDialog() instanceof Dialog_Wheel_one && ShadowDialog.getLatestDialog().isShowing();
			});
			// Confirms the wheel at the entry it opened on, which is the first.
			ShadowDialog.getLatestDialog().findViewById(R.id.textView_sure).performClick();
		}
		((TitelCustom) address.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		shadowOf(from).receiveResult(toAddress, Activity.RESULT_OK, shadowOf(address).getResultIntent());
	}

	@Test
	public void editTheProfileThenFindItAfterARestart() throws Exception {
		MainFinalActivity main = logIn(100);
		wTab(main).findViewById(R.id.layout_userInfo).performClick();
		Intent toEdit = shadowOf(main).getNextStartedActivity();
		UserInfoUniteActivity edit = Robolectric.buildActivity(UserInfoUniteActivity.class, toEdit).setup().get();
		// For a user without a shop the rg group stays hidden; the shop test taps its rb2.
		assertEquals(View.GONE, edit.findViewById(R.id.rg).getVisibility());
		assertEquals(user.name, text(edit, R.id.tv_name));

		typeIn(edit, R.id.tbr_name, "新名字");
		waitUntil(() -> "新名字".equals(user.name));
		choose(edit, R.id.tbr_sex, 1);
		waitUntil(() -> user.sex == 1);
		edit.findViewById(R.id.tbr_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1992, 2, 3) is 3 March 1992, and user.birthday is
		// expected as "1992-03-03".
		date.updateDate(1992, 2, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "1992-03-03".equals(user.birthday));
		choose(edit, R.id.tbr_gqzt, 1);
		// Choice index 1 is stored as "1", and the row shows its label.
		waitUntil(() -> "1".equals(user.emotional));
		assertEquals("恋爱中", text(edit, R.id.tv_gqzt));
		typeIn(edit, R.id.tbr_sign, "今天很好");
		typeIn(edit, R.id.tbr_ah, "爬山");
		typeIn(edit, R.id.tbr_profession, "教师");
		typeIn(edit, R.id.tbr_hometown, "杭州");
		typeIn(edit, R.id.tbr_syzs, "教育");
		waitUntil(() -> "教育".equals(user.industry));
		// The profession row fills both occupation and professional, so its text appears twice in
		// the expected list.
		assertEquals(List.of("今天很好", "爬山", "教师", "教师", "杭州"),
				List.of(user.sign, user.interest, user.occupation, user.professional, user.hometown));
		edit.findViewById(R.id.tbr_address_def).performClick();
		pickAddress(edit);
		waitUntil(() -> "北京市-北京市-东城区".equals(user.offenwhere));
		settled(edit.progressDialogFragment);
		edit.findViewById(R.id.tbr_icon).performClick();
		pickPicture(edit, picture("head.png", Color.RED));
		// Waits until the server has a head path and the saved user_info preference holds the same
		// path, so both the upload and the local save are done.
		waitUntil(() -> user.head != null && RuntimeEnvironment.getApplication().getSharedPreferences("user_share",
				Context.MODE_PRIVATE).getString("user_info", "").contains(user.head));
		assertTrue(server.store.files.containsKey(user.head));

		edit.onBackPressed();
		// The edit screen's result, taken after its back press, is handed to the main screen,
		// which then shows the new name.
		shadowOf(main).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新名字", text(main, R.id.tv_name));
		ImageView head = (ImageView) wTab(main).findViewById(R.id.img_icon);
		// The icon loads asynchronously; a red centre proves that the picked head is the one
		// shown.
		waitUntil(() -> head.getDrawable() instanceof BitmapDrawable
				&& shows(((BitmapDrawable) head.getDrawable()).getBitmap(), Color.RED));

		main.finish();
		// Clearing the in-memory user means the restart below can only use what was saved.
		MainApplication.getInstance().userInfo = null;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		MainFinalActivity again = next(welcome, MainFinalActivity.class);
		again.findViewById(R.id.radio_w).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新名字", ((TextView) wTab(again).findViewById(R.id.tv_name)).getText().toString());

		Intent toProfile = new Intent(again, UserInfoFinalActivity.class).putExtra("uid", user.uid);
		UserInfoFinalActivity profile = Robolectric.buildActivity(UserInfoFinalActivity.class, toProfile).setup().get();
		// A profile screen opened by uid gets its data in a later reply, so its name is polled.
		waitUntil(() -> "新名字".equals(text(profile, R.id.tv_name)));
		assertEquals("今天很好", text(profile, R.id.tv_conten));
	}

	@Test
	public void aShopSeesItsShopOnTheWTabAndEditsIt() throws Exception {
		MainFinalActivity main = logIn(110);
		View tab = wTab(main);
		// For a shop user the W tab shows the shop's name in tv_name and a VIP text starting with
		// "LV".
		waitUntil(() -> shop.name.equals(((TextView) tab.findViewById(R.id.tv_name)).getText().toString()));
		assertTrue(((TextView) tab.findViewById(R.id.tv_vip)).getText().toString().startsWith("LV"));
		tab.findViewById(R.id.tbr_sjsq).performClick();
		// Tapping tbr_sjsq as a VIP only shows shop_isvip in a toast with its own view, read
		// through R.id.message, and starts no screen.
		assertEquals(main.getString(R.string.shop_isvip),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
		tab.findViewById(R.id.layout_userInfo).performClick();
		Intent toEdit = shadowOf(main).getNextStartedActivity();
		UserInfoUniteActivity edit = Robolectric.buildActivity(UserInfoUniteActivity.class, toEdit).setup().get();
		assertEquals(user.name, text(edit, R.id.tv_name));
		edit.findViewById(R.id.rb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// rb2 switches the edit screen to the shop, whose name then replaces the user's.
		waitUntil(() -> shop.name.equals(text(edit, R.id.tv_name)));
		typeIn(edit, R.id.tbr_zxyh, "全场八折另送饮料和甜点");
		// The 11-character offer is refused with the zxyhxianzhi toast; the 4-character one typed
		// later is saved.
		assertEquals(edit.getString(R.string.zxyhxianzhi), ShadowToast.getTextOfLatestToast());

		GridView licences = (GridView) edit.findViewById(R.id.gridView_imgs);
		// The first cell acts as the add button; one pick takes the grid from one cell to two.
		licences.getChildAt(0).findViewById(R.id.imageView).performClick();
		pickPicture(edit, picture("licence.png"));
		waitUntil(() -> licences.getAdapter().getCount() == 2);
		typeIn(edit, R.id.tbr_name, "新店名");
		waitUntil(() -> "新店名".equals(shop.name));
		assertTrue(server.store.files.containsKey(shop.licenseimage));
		typeIn(edit, R.id.tbr_zxyh, "全场八折");
		typeIn(edit, R.id.tbr_phone, "0571123");
		waitUntil(() -> "0571123".equals(shop.tel));
		assertEquals("全场八折", shop.preferential);

		edit.findViewById(R.id.tbr_hy).performClick();
		Intent toHy = shadowOf(edit).getNextStartedActivity();
		HYselectActivity hy = Robolectric.buildActivity(HYselectActivity.class, toHy).setup().get();
		// Takes the first industry and the first category; the text row then reads
		// industry(category), and both parts are stored on the shop.
		pickFirst(hy, R.id.tbr_hy);
		pickFirst(hy, R.id.tbr_category);
		((TitelCustom) hy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		shadowOf(edit).receiveResult(toHy, shadowOf(hy).getResultCode(), shadowOf(hy).getResultIntent());
		waitUntil(() -> "中餐".equals(shop.classifyid));
		assertEquals("美食", shop.industryid);
		assertEquals("美食(中餐)", text(edit, R.id.tv_hy));

		// The device place must be set before the map screen starts.
		placeDevice();
		edit.findViewById(R.id.tbr_address).performClick();
		Intent toMap = shadowOf(edit).getNextStartedActivity();
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class, toMap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A back key press on the map screen is what sets its result, which carries the place back
		// to the edit screen.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(edit).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitUntil(() -> "39.900000, 116.400000".equals(shop.address));
		assertEquals("39.9", shop.lat);

		settled(edit.progressDialogFragment);
		// The count is taken first, so the wait can require a toast shown after the switch, not an
		// older one.
		int toasts = ShadowToast.shownToastCount();
		edit.findViewById(R.id.sb_show_external).performClick();
		waitUntil(() -> shop.is_show == 1 && ShadowToast.shownToastCount() > toasts);
		settled(edit.progressDialogFragment);
		edit.findViewById(R.id.tbr_icon).performClick();
		pickPicture(edit, picture("shop.png"));
		waitUntil(() -> shop.head != null);

		// After back, the W tab shows the new shop name through the same result hand-back as for
		// users.
		edit.onBackPressed();
		shadowOf(main).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新店名", ((TextView) tab.findViewById(R.id.tv_name)).getText().toString());
	}

	/** Taps a page's photo row until at least so many photos, which come in a reply of their own, go with the tap. */
	static Intent photos(Activity page, int atLeast) {
		// One-element array, so the lambda can store the intent it got on the last try.
		Intent[] toPhotos = new Intent[1];
		waitUntil(() -> {
			// Each poll taps again: a tap made before the photos' reply has come starts a screen
			// with too few or no imgs.
			page.findViewById(R.id.tbr_photo).performClick();
			toPhotos[0] = shadowOf(page).getNextStartedActivity();
			// Assumes each tap starts a screen, since the intent is read without a null check.
			List<?> imgs = (List<?>) toPhotos[0].getSerializableExtra("imgs");
			return imgs != null && imgs.size() >= atLeast;
		});
		return toPhotos[0];
	}

	/** The photos that the logged-in user sees of another's album: his profile's photo row opens them. */
	private static int photosSeen(MainFinalActivity main, Store.User of, int atLeast) {
		Intent toProfile = new Intent(main, UserInfoFinalActivity.class).putExtra("uid", of.uid);
		UserInfoFinalActivity profile = Robolectric.buildActivity(UserInfoFinalActivity.class, toProfile).setup().get();
		// Waits for the profile's own reply before tapping the photo row.
		waitUntil(() -> of.name.equals(text(profile, R.id.tv_name)));
		Intent toPhotos = photos(profile, atLeast);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ImgsShowActivity photos = Robolectric.buildActivity(ImgsShowActivity.class, toPhotos).setup().get();
		// A hidden right title image means the viewer gets no add button for another's album.
		assertEquals(View.GONE, ((TitelCustom) photos.findViewById(R.id.titelCustom)).img_title_right.getVisibility());
		return ((GridView) photos.findViewById(R.id.gridView_imgs)).getAdapter().getCount();
	}

	@Test
	public void theAlbumTakesAndDropsPhotosAndStrangersMayBeKeptFromIt() throws Exception {
		MainFinalActivity main = logIn(100);
		// Kept because the second logIn below overwrites user.
		Store.User owner = user;
		wTab(main).findViewById(R.id.tbr_wdxc).performClick();
		UserAlbumUniteActivity album = next(main, UserAlbumUniteActivity.class);
		assertEquals(View.GONE, album.findViewById(R.id.rg).getVisibility());
		GridView grid = (GridView) album.findViewById(R.id.gridView_imgs);
		for (String name : new String[] {"p1.png", "p2.png"}) {
			// Captured on each pass, so each pick must add exactly one cell.
			int before = grid.getAdapter().getCount();
			((TitelCustom) album.findViewById(R.id.titelCustom)).img_title_right.performClick();
			pickPicture(album, picture(name));
			waitUntil(() -> grid.getAdapter().getCount() == before + 1);
		}
		// The store's own list, so the size check after the delete sees the removal.
		List<Map<String, String>> photos = server.store.photos.get(owner.uid);
		String first = photos.get(0).get("photo");
		assertTrue(server.store.files.containsKey(first));
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(0).findViewById(R.id.img_delete).performClick();
		waitUntil(() -> photos.size() == 1);
		assertEquals(1, grid.getAdapter().getCount());
		// Deleting a photo also drops its file from the store.
		assertFalse(server.store.files.containsKey(first));

		wTab(main).findViewById(R.id.tbr_seting).performClick();
		SetingActivity seting = next(main, SetingActivity.class);
		seting.findViewById(R.id.tbr_setPrivacy).performClick();
		PrivacySetingActivity privacy = next(seting, PrivacySetingActivity.class);
		privacy.findViewById(R.id.sb_showAlbum_toStranger).performClick();
		// The switch is expected to set photo_prive to 0, and choice 1 of tbr_hiding to set
		// hide_type to 3.
		waitUntil(() -> owner.photo_prive == 0);
		Thread.sleep(800); // the row ignores a tap within 800 ms of the last one, which may be another test's
		choose(privacy, R.id.tbr_hiding, 1);
		waitUntil(() -> owner.hide_type == 3);

		Store.User near = new Store.User();
		near.name = "附近的人";
		synchronized (server.store) {
			server.store.add(near);
			// The owner and near are 0.001 degrees of longitude apart, and the stranger is put at
			// the owner's spot once logged in.
			server.store.locations.put(owner.uid, new double[] {20.0, 110.0});
			server.store.locations.put(near.uid, new double[] {20.0, 110.001});
		}
		MainFinalActivity stranger = logIn(100);
		// From here on, user is the stranger.
		server.store.locations.put(user.uid, new double[] {20.0, 110.0});
		assertEquals(0, photosSeen(stranger, owner, 0));
		stranger.findViewById(R.id.radio_fz).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		stranger.findViewById(R.id.tbr_people).performClick();
		ListView people = ((PullToRefreshListView) next(stranger, UsersFinalActivity.class)
				.findViewById(R.id.listView_users)).getRefreshableView();
		waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			names.add(((UserInfo) people.getAdapter().getItem(i)).getName());
		}
		assertTrue(names.contains(near.name));
		// near is listed and the owner is not, after the hiding choice above.
		assertFalse(names.contains(owner.name));

		synchronized (server.store) {
			// Making them friends both ways lets the stranger see the one photo left after the
			// earlier delete.
			Store.of(server.store.friends, owner.uid).add(user.uid);
			Store.of(server.store.friends, user.uid).add(owner.uid);
		}
		assertEquals(1, photosSeen(stranger, owner, 1));
	}

	@Test
	public void theChatShowsTheBackgroundPickedInTheSettings() throws Exception {
		MainFinalActivity main = logIn(100);
		Store.User friend = new Store.User();
		friend.name = "聊天的朋友";
		synchronized (server.store) {
			server.store.add(friend);
			Store.of(server.store.friends, user.uid).add(friend.uid);
			Store.of(server.store.friends, friend.uid).add(user.uid);
		}
		wTab(main).findViewById(R.id.tbr_seting).performClick();
		SetingActivity seting = next(main, SetingActivity.class);
		seting.findViewById(R.id.tbr_setBase).performClick();
		BaseSetingActivity base = next(seting, BaseSetingActivity.class);
		base.findViewById(R.id.tbr_icon).performClick();
		BigIMGSetingActivity big = next(base, BigIMGSetingActivity.class);
		big.findViewById(R.id.img_current).performClick();
		// The picked blue picture becomes the chat background once the title's right button saves
		// it and the screen finishes.
		pickPicture(big, picture("background.png", Color.BLUE));
		((TitelCustom) big.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		assertTrue(big.isFinishing());

		Intent toProfile = new Intent(main, UserInfoFinalActivity.class).putExtra("uid", friend.uid);
		UserInfoFinalActivity profile = Robolectric.buildActivity(UserInfoFinalActivity.class, toProfile).setup().get();
		waitUntil(() -> friend.name.equals(text(profile, R.id.tv_name)));
		profile.findViewById(R.id.tv_msg).performClick();
		TalkActivity talk = next(profile, TalkActivity.class);
		// The chat's root background must be a BitmapDrawable whose centre is blue.
		assertTrue(shows(((BitmapDrawable) talk.findViewById(R.id.layout_root).getBackground()).getBitmap(), Color.BLUE));
	}

	@Test
	public void theOlderProfileScreenEditsAsItsCodeDoes() {
		MainFinalActivity main = logIn(100);
		// This screen takes the user's uid through its UID extra.
		Intent intent = new Intent(main, UserInfoMyActivity.class).putExtra(UserInfoMyActivity.UID, user.uid);
		UserInfoMyActivity my = Robolectric.buildActivity(UserInfoMyActivity.class, intent).setup().get();
		assertEquals(user.name, text(my, R.id.tv_name));
		// Here the row takes typed text, and the typed label is expected to be stored as "2".
		typeIn(my, R.id.tbr_gqzt, "已婚");
		waitUntil(() -> "2".equals(user.emotional));
		my.findViewById(R.id.tbr_hometown).performClick();
		pickAddress(my);
		// On this screen the address picker's result fills hometown, both on the server and on
		// screen.
		waitUntil(() -> "北京市-北京市-东城区".equals(user.hometown));
		assertEquals("北京市-北京市-东城区", text(my, R.id.tv_hometown));
	}

	@Test
	public void aShopsAlbumTakesAndDropsPhotos() throws Exception {
		MainFinalActivity main = logIn(110);
		// Seeds the user's own album with two entries in a mutable list; it must still hold two
		// after the shop photos are added.
		List<Map<String, String>> own = new ArrayList<>(List.of(Map.of("photo", "photo/a.jpg"), Map.of("photo", "photo/b.jpg")));
		server.store.photos.put(user.uid, own);
		UserAlbumUniteActivity album;
		synchronized (server.store) { // the own album's list arrives after the switch to the shop's
			wTab(main).findViewById(R.id.tbr_wdxc).performClick();
			album = next(main, UserAlbumUniteActivity.class);
			album.findViewById(R.id.rb2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		GridView grid = (GridView) album.findViewById(R.id.gridView_imgs);
		for (String name : new String[] {"s1.png", "s2.png"}) {
			int before = grid.getAdapter().getCount();
			((TitelCustom) album.findViewById(R.id.titelCustom)).img_title_right.performClick();
			pickPicture(album, picture(name));
			waitUntil(() -> grid.getAdapter().getCount() == before + 1);
		}
		List<Map<String, String>> photos = server.store.shopPhotos.get(user.uid);
		// New photos went to shopPhotos, and the own album is untouched.
		assertEquals(2, photos.size());
		assertEquals(2, own.size());
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(0).findViewById(R.id.img_delete).performClick();
		waitUntil(() -> photos.size() == 1);
		assertEquals(1, grid.getAdapter().getCount());

		album.findViewById(R.id.rb1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView mine = (GridView) album.findViewById(R.id.gridView_imgs);
		// Switching back to rb1 shows the own two photos; the height check waits until the grid
		// has been laid out taller than a third of its width.
		waitUntil(() -> mine.getAdapter().getCount() == 2 && mine.getHeight() > mine.getWidth() / 3);
	}

	@Test
	public void theWTabShowsTheUserAndEachRowOpensItsScreen() {
		MainFinalActivity main = logIn(100);
		assertEquals(user.name, text(main, R.id.tv_name));
		assertEquals("你好", text(main, R.id.tv_conten));
		// Each row pairs a view id name with the short class name of the screen it must open; the
		// id name is the assertion message, so a failure names its row.
		String[][] rows = {{"tbr_hyzx", ".view.activity.HYZXActivity"}, {"tbr_bqsc", ".talk.emojibig.EmojiStopActivity"},
				{"tbr_wdxc", ".userinfo.UserAlbumUniteActivity"}, {"tbr_wdqz", ".view.activity.MyGroupsFinalActivity"},
				{"tbr_sjsq", ".view.activity.ShopApplyActivity"}, {"tbr_gl", ".manage.APPManageActivity"},
				{"tbr_seting", ".seting.SetingActivity"}, {"layout_userInfo", ".userinfo.UserInfoUniteActivity"},
				{"tv_title_right", ".view.activity.UsersVisitMeActivity"}};
		View tab = wTab(main);
		for (String[] row : rows) {
			// Ids are looked up by name at run time.
			View v = tab.findViewById(main.getResources().getIdentifier(row[0], "id", main.getPackageName()));
			assertEquals(row[0], row[1], opens(main, v));
		}
	}

	/** Confirms the wheel dialog that tapping the row shows, at its first entry. */
	private static void pickFirst(Activity a, int row) {
		a.findViewById(row).performClick();
		// Assumes the wheel dialog shows at once, as no looper idle comes between the tap and the
		// confirm.
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_sure).performClick();
	}

	@Test
	public void theTypedAddressTheIndustryPickerAndTheAgreement() {
		AddressActivity2 address = Robolectric.buildActivity(AddressActivity2.class).setup().get();
		address.findViewById(R.id.btn_save).performClick();
		// Saving with no address only toasts and keeps the screen open; once text is typed, the
		// save returns it under ADDRESS.
		assertEquals(address.getString(R.string.app_selectAdress), ShadowToast.getTextOfLatestToast());
		assertFalse(address.isFinishing());
		((EditText) address.findViewById(R.id.edit_address)).setText("人民路1号");
		address.findViewById(R.id.btn_save).performClick();
		assertEquals("人民路1号", shadowOf(address).getResultIntent().getStringExtra(AddressActivity2.ADDRESS));

		HYselectActivity hy = Robolectric.buildActivity(HYselectActivity.class).setup().get();
		pickFirst(hy, R.id.tbr_hy);
		((TitelCustom) hy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		// With an industry but no category chosen, confirming toasts app_select_hy and keeps the
		// screen open.
		assertEquals(hy.getString(R.string.app_select_hy), ShadowToast.getTextOfLatestToast());
		assertFalse(hy.isFinishing());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.text_agreement).performClick();
		AgreementInfoActivity agreement = next(register, AgreementInfoActivity.class);
		assertEquals(agreement.getString(R.string.app_agreement),
				((TitelCustom) agreement.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		assertEquals(agreement.getString(R.string.register_xieyi), text(agreement, R.id.tv_info));
	}

	@Test
	public void thePhotoScreenInEditModeAddsAndDeletesPhotos() throws Exception {
		MainFinalActivity main = logIn(100);
		// The seeded photo has both keys set to the same path.
		Map<String, String> kept = Map.of("photo", "photo/kept.jpg", "imagename", "photo/kept.jpg");
		synchronized (server.store) {
			server.store.photos.put(user.uid, new ArrayList<>(List.of(kept)));
		}
		// The extras ask the screen to fetch the photos of this uid, allow edits and return the
		// list when it closes.
		Intent intent = new Intent(main, ImgsShowActivity.class).putExtra(ImgsShowActivity.UID, user.uid)
				.putExtra(ImgsShowActivity.IS_GET_DATA, true).putExtra(ImgsShowActivity.IS_EDIT, true)
				.putExtra(ImgsShowActivity.IS_RETURN_DATA, true);
		ImgsShowActivity show = Robolectric.buildActivity(ImgsShowActivity.class, intent).setup().get();
		GridView grid = (GridView) show.findViewById(R.id.gridView_imgs);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		((TitelCustom) show.findViewById(R.id.titelCustom)).img_title_right.performClick();
		pickPicture(show, picture("more.png"));
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals(2, server.store.photos.get(user.uid).size());
		shadowOf(Looper.getMainLooper()).idle();
		// Deletes the first cell, the seeded photo, so the server keeps only the new one.
		grid.getChildAt(0).findViewById(R.id.img_delete).performClick();
		waitUntil(() -> server.store.photos.get(user.uid).size() == 1);
		assertFalse(server.store.photos.get(user.uid).contains(kept));
		show.onBackPressed();
		// The result carries the list left after the delete: one photo.
		assertEquals(1, ((List<?>) shadowOf(show).getResultIntent().getSerializableExtra(ImgsShowActivity.IMGS)).size());
	}
}
