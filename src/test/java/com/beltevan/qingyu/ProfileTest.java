package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.beltevan.qingyu.definewidget.activity.Map2Activity;
import com.beltevan.qingyu.definewidget.dialog.wheeldialog.Dialog_Wheel_one;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.view.activity.AddressActivity2;
import com.beltevan.qingyu.view.activity.HYselectActivity;
import com.beltevan.qingyu.view.activity.ImgsShowActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The W tab: one's profile and shop, albums, the chat background, and the pickers that hand
 * their choice back to their callers.
 */
public class ProfileTest extends AppTestBase {

	/** The user of the last logIn, as the server knows him. */
	private static Store.User user;

	/** A new user of the given type, logged in through the login screen, on the W tab. */
	private static MainFinalActivity logIn(int type) {
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.password = "secret1";
		user.name = "用户" + phone.substring(7);
		user.lovelang = "你好";
		user.type = type;
		synchronized (server.store) {
			server.store.add(user);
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
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void theWTabShowsTheUserAndEachRowOpensItsScreen() {
		MainFinalActivity main = logIn(100);
		assertEquals(user.name, text(main, R.id.tv_name));
		assertEquals("你好", text(main, R.id.tv_conten));
		String[][] rows = {{"tbr_hyzx", ".view.activity.HYZXActivity"}, {"tbr_bqsc", ".talk.emojibig.EmojiStopActivity"},
				{"tbr_wdxc", ".userinfo.UserAlbumUniteActivity"}, {"tbr_wdqz", ".view.activity.MyGroupsFinalActivity"},
				{"tbr_sjsq", ".view.activity.ShopApplyActivity"}, {"tbr_gl", ".manage.APPManageActivity"},
				{"tbr_seting", ".seting.SetingActivity"}, {"layout_userInfo", ".userinfo.UserInfoUniteActivity"},
				{"tv_title_right", ".view.activity.UsersVisitMeActivity"}};
		View tab = (View) main.findViewById(R.id.layout_userInfo).getParent();
		for (String[] row : rows) {
			View v = tab.findViewById(main.getResources().getIdentifier(row[0], "id", main.getPackageName()));
			assertEquals(row[0], row[1], opens(main, v));
		}
	}

	/** Confirms the wheel dialog that tapping the row shows, at its first entry. */
	private static void pickFirst(Activity a, int row) {
		a.findViewById(row).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textView_sure).performClick();
	}

	@Test
	public void thePickersHandTheirChoiceBack() {
		HYselectActivity hy = Robolectric.buildActivity(HYselectActivity.class).setup().get();
		((TitelCustom) hy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		assertEquals(hy.getString(R.string.app_select_hy), ShadowToast.getTextOfLatestToast());
		pickFirst(hy, R.id.tbr_hy);
		pickFirst(hy, R.id.tbr_category);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Dialog_Wheel_one);
		((TitelCustom) hy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		Intent chosen = shadowOf(hy).getResultIntent();
		assertEquals(hy.getString(R.string.shop_ms), chosen.getStringExtra(HYselectActivity.HY));
		assertEquals("中餐", chosen.getStringExtra(HYselectActivity.CATEGORY));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(39.9, shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		assertEquals("39.900000, 116.400000", shadowOf(map).getResultIntent().getStringExtra("address"));

		AddressActivity2 address = Robolectric.buildActivity(AddressActivity2.class).setup().get();
		((EditText) address.findViewById(R.id.edit_address)).setText("人民路1号");
		address.findViewById(R.id.btn_save).performClick();
		assertEquals("人民路1号", shadowOf(address).getResultIntent().getStringExtra(AddressActivity2.ADDRESS));
	}

	@Test
	public void thePhotoScreenShowsThePhotosItIsGiven() {
		ArrayList<Img> imgs = new ArrayList<>();
		for (String name : new String[] {"a.png", "b.png"}) {
			Img img = new Img();
			img.setPhoto("photos/" + name);
			imgs.add(img);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgsShowActivity.class);
		intent.putExtra(ImgsShowActivity.IMGS, imgs);
		ImgsShowActivity show = Robolectric.buildActivity(ImgsShowActivity.class, intent).setup().get();
		GridView grid = (GridView) show.findViewById(R.id.gridView_imgs);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, ((TitelCustom) show.findViewById(R.id.titelCustom)).img_title_right.getVisibility());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.img_delete).getVisibility());
	}
}
