/*
 * Drives the app's shop screens end to end under Robolectric, against the test server's shared
 * store. Each test seeds server.store, logs a user in, walks the screens by clicks, and checks
 * both the views and what the store holds afterwards. Private helpers build seed data (shop,
 * seenAt, deviceAt), reach screens (shops, shopPage, payForVip) and read lists (rows, roamList,
 * inbox), while pull and pick drive the pull-to-refresh lists and filter panels. Replies that
 * arrive later are awaited with waitUntil polls, and the main looper is idled where a click posts
 * work. ShadowAliPay's static paid flag is set inside a try/finally, so later tests find it unset.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.activity.AgreementInfoActivity;
import com.beltevan.qingyu.definewidget.activity.Map2Activity;
import com.beltevan.qingyu.definewidget.activity.MapActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.roam.RoamActivity;
import com.beltevan.qingyu.roam.RoamMapActivity;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.view.activity.Activity_Pay;
import com.beltevan.qingyu.view.activity.CommentAddFinalActivity;
import com.beltevan.qingyu.view.activity.CommentsFinalActivity;
import com.beltevan.qingyu.view.activity.HYZXActivity;
import com.beltevan.qingyu.view.activity.HYselectActivity;
import com.beltevan.qingyu.view.activity.ImgsShowActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.ShopApplyActivity;
import com.beltevan.qingyu.view.activity.ShopInfoFinalActivity;
import com.beltevan.qingyu.view.activity.ShopsFinalActivity;
import com.beltevan.qingyu.view.activity.ShopsNearFinalActivity;
import com.beltevan.qingyu.view.activity.UserApplyToShopActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shops: the shop lists by category with their filters, a shop's page, its reviews, applying as
 * a shop, roaming on the map, and the VIP purchase.
 */
public class ShopsTest extends AppTestBase {
	/** A user in Beijing's 东城区, at (39.90, 116.40), logged in from the login screen. */
	private static MainFinalActivity logIn(Store.User user) {
		// The district matches the one given to most shops below; in the first test the 东城区 filter
		// lists those shops and not the one in 10102.
		user.cityid = 101;
		user.districtid = 10101;
		return ContactsTest.logIn(user);
	}

	/** A shop whose owner the server has accepted, in a district of Beijing, at a place. */
	private static Store.Shop shop(String name, String industry, String classify, int district, double lat, double lng) {
		// The owner is stored as a user first, and store.add hands back its uid. The shop is keyed
		// by that same uid, so shop.uid and the owner's uid are one value. Type 110 is also what
		// the pending-shop test gives an accepted shop; the first test changes one owner to 101,
		// and that shop never appears in the list.
		Store.User owner = new Store.User();
		owner.name = name;
		owner.type = 110;
		owner.cityid = 101;
		owner.districtid = district;
		Store.Shop shop = new Store.Shop();
		shop.name = name;
		shop.industryid = industry;
		shop.classifyid = classify;
		shop.address = name + "路1号";
		shop.telephone = "010-1234";
		shop.lat = String.valueOf(lat);
		shop.lng = String.valueOf(lng);
		// The add and the put happen together under the store's monitor, because the running
		// server reads the same store.
		synchronized (server.store) {
			shop.uid = server.store.add(owner).uid;
			// Adding the uid to the clock gives shops created within one millisecond different
			// mark_time values, as long as their uids differ.
			shop.mark_time = System.currentTimeMillis() + shop.uid;
			server.store.shops.put(shop.uid, shop);
		}
		return shop;
	}

	/** A drag of the list from its top down (or from its bottom up), as a finger pulls it. */
	private static void pull(PullToRefreshBase<ListView> list, boolean down) {
		// The selection puts the list at the edge the drag starts from: row 0 for a pull down, the
		// last row for a pull up. Idling lets that selection lay out before the touch arrives.
		ListView rows = list.getRefreshableView();
		rows.setSelection(down ? 0 : rows.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// A pull down drags from y 10 to y 600 and a pull up the reverse, both at x 10; the up
		// event comes 100 ms after the down on the same uptime clock.
		float from = down ? 10 : 600;
		float to = down ? 600 : 10;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The shop names that the list's rows show, the ad header left out. */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Starting at the header count skips the ad header, so index 0 of the result is the first
		// shop. getView with a null convertView builds each row afresh, so rows scrolled off
		// screen are read too.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/** Opens a filter panel by its bar (a second tap when the bar is still checked) and picks a row. */
	private static void pick(ShopsFinalActivity shops, int bar, String text) {
		ListView panel = null;
		// The loop stops at the first tap after which the frame layout holds a list view, with at
		// most two taps. If the first tap only closed a panel left open by an earlier pick, the
		// second tap opens it. If neither tap shows a panel, panel stays null and the row loop
		// fails on it.
		for (int tap = 0; tap < 2 && panel == null; tap++) {
			shops.findViewById(bar).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			panel = (ListView) shops.findViewById(R.id.frameLayout).findViewById(R.id.listView);
		}
		// Rows are matched on their tv_titel text. The click passes the index as both position and
		// id, then idles so the filter's reload is posted before the caller starts waiting.
		for (int i = 0; i < panel.getAdapter().getCount(); i++) {
			View row = panel.getAdapter().getView(i, null, panel);
			if (text.equals(((TextView) row.findViewById(R.id.tv_titel)).getText().toString())) {
				panel.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in the panel");
	}

	/** The shop list of a category, from the nearby tab. */
	private static ShopsFinalActivity shops(MainFinalActivity main, int category) {
		// Goes nearby tab, merchant row, category tile; each next call names the activity the
		// previous click is expected to start.
		ContactsTest.tab(main, R.id.radio_fz);
		main.findViewById(R.id.tbr_merchant).performClick();
		ShopsNearFinalActivity near = next(main, ShopsNearFinalActivity.class);
		near.findViewById(category).performClick();
		return next(near, ShopsFinalActivity.class);
	}

	/** A shop's page, from its row in the list of its category. */
	private static ShopInfoFinalActivity shopPage(MainFinalActivity main, int category, String name) {
		ShopsFinalActivity shops = shops(main, category);
		ListView list = ((PullToRefreshBase<ListView>) shops.findViewById(R.id.listView_shops)).getRefreshableView();
		waitUntil(() -> rows(list).contains(name));
		// rows() leaves the header out, but item positions count it, so the header count is added
		// back: with one ad header, index 2 in rows() is position 3.
		int at = rows(list).indexOf(name) + list.getHeaderViewsCount();
		list.performItemClick(null, at, list.getAdapter().getItemId(at));
		return next(shops, ShopInfoFinalActivity.class);
	}

	/**
	 * Both the count and the names, in this order, must hold on the same poll, so a list that
	 * still holds rows from an earlier result keeps the wait going.
	 */
	private static void waitForRows(ListView list, List<String> names) {
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == names.size()
				&& rows(list).equals(names));
	}

	@Test
	public void shopsByCategoryWithTheirFilters() {
		String food = "美食";
		synchronized (server.store) {
			server.store.shops.values().removeIf(s -> food.equals(s.industryid)); // left by other classes' tests
		}
		// 近店 is 0.01° north of the user. The ten chains sit at 39.95, and 远店 is in district 10102;
		// the checks below expect 近店 as the first row.
		Store.Shop near = shop("近店", food, "火锅", 10101, 39.91, 116.40);
		shop("远店", food, "中餐", 10102, 39.99, 116.40);
		List<String> many = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			many.add(shop("连锁" + i, food, "小吃快餐", 10101, 39.95, 116.40).name);
		}
		shop("别类店", "购物", "超市", 10101, 39.90, 116.40);
		// Thirteen food shops are seeded, but the paged list below totals twelve, so 待审店, whose
		// owner is set to type 101, is never listed. 近店 gets VIP with 40 days left, which its row
		// is expected to show as LV2, and the foot ad becomes the 美食节 header.
		Store.Shop pending = shop("待审店", food, "火锅", 10101, 39.90, 116.40);
		synchronized (server.store) {
			server.store.user(pending.uid).type = 101;
			server.store.user(near.uid).is_vip = 1;
			near.vip_time = System.currentTimeMillis() + 40L * 24 * 3600 * 1000;
			server.store.ads.put("foot", Map.of("name", "美食节", "image", "ads/foot.png"));
		}
		ShopsFinalActivity shops = shops(logIn(ContactsTest.newUser("食客", 0)), R.id.layout_shop_ms);
		assertEquals(food, ((TitelCustom) shops.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());

		ListView list = ((PullToRefreshBase<ListView>) shops.findViewById(R.id.listView_shops)).getRefreshableView();
		// Eleven adapter items with one header means a first page of ten shops.
		waitUntil(() -> list.getHeaderViewsCount() == 1 && list.getAdapter().getCount() == 11);
		assertEquals("美食节", ((TextView) list.findViewById(R.id.title)).getText().toString());
		List<String> first = rows(list);
		assertEquals("近店", first.get(0));
		// Position 1 of the header-wrapping adapter is the first shop. 1.11km is 0.01° of
		// latitude, from 39.90 to 39.91, about 1.112 km, shown to two decimals.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("1.11km", ((TextView) row.findViewById(R.id.tv_jl)).getText().toString());
		assertEquals("LV2", ((TextView) row.findViewById(R.id.tv_vip)).getText().toString());
		assertEquals("近店路1号", ((TextView) row.findViewById(R.id.tv_conten)).getText().toString());

		// A pull up loads the second page: 13 items are the header plus 12 shops, and index 11 of
		// rows() is the last one, 远店. Another pull has nothing left to load and brings the
		// no-more-data toast.
		pull((PullToRefreshBase<ListView>) shops.findViewById(R.id.listView_shops), false);
		waitUntil(() -> list.getAdapter().getCount() == 13);
		assertEquals("远店", rows(list).get(11));
		pull((PullToRefreshBase<ListView>) shops.findViewById(R.id.listView_shops), false);
		waitUntil(() -> shops.getString(R.string.app_list_noMoreData).equals(ShadowToast.getTextOfLatestToast()));

		// Only the ten chains have 小吃快餐, and waitForRows expects them in the order they were
		// created.
		pick(shops, R.id.layout_lb, "小吃快餐");
		waitForRows(list, many);

		// Back on all classifies, a full page of ten comes again; 海淀区 keeps only 远店, the one shop
		// seeded in district 10102.
		pick(shops, R.id.layout_lb, "全部");
		waitUntil(() -> rows(list).size() == 10);
		pick(shops, R.id.layout_qy, "海淀区");
		waitForRows(list, List.of("远店"));

		// 东城区 has eleven listed shops, 近店 and the ten chains. Sorted far to near, the chains at
		// 39.95 fill the first page of ten, and 近店, the nearest, falls to the second page.
		pick(shops, R.id.layout_qy, "东城区");
		waitUntil(() -> rows(list).size() == 10);
		pick(shops, R.id.layout_px, "距离由远到近");
		waitUntil(() -> rows(list).size() == 10 && !rows(list).contains("近店"));

		((TitelCustom) shops.findViewById(R.id.titelCustom)).img_title_right.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt)).setText("近");
		// The search dialog's keyword 近 narrows the list to 近店, and the keyword appears in
		// brackets after the category title.
		ShadowDialog.getLatestDialog().findViewById(R.id.bottom_ok).performClick();
		waitForRows(list, List.of("近店"));
		assertEquals("美食(近)", ((TitelCustom) shops.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());

		// Position 0 is the ad header, and clicking it starts nothing. Position 1 is the first
		// shop, and clicking it opens that shop's page with the shop's uid as extra.
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		assertNull(shadowOf(shops).getNextStartedActivity());
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(shops).getNextStartedActivity();
		assertEquals(ShopInfoFinalActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(near.uid, open.getLongExtra("uid", -1));
	}

	@Test
	public void aShopsPageWithItsPhotosMapCallAndTheProfileActions() {
		// 116.41 is 0.01° east of the user's 116.40. At latitude 39.90 that is 111.2 km × cos
		// 39.9° ≈ 0.85 km, the distance asserted below.
		Store.Shop hotel = shop("如家", "酒店", "快捷酒店", 10101, 39.90, 116.41);
		hotel.introduction = "干净卫生";
		hotel.certification = 1;
		Store.User me = ContactsTest.newUser("旅客", 0);
		me.is_vip = 1;
		synchronized (server.store) {
			// Two reviews scored 60 and 100 average 80, which the rating bar shows as 4 stars, 20
			// points per star.
			server.store.shopPhotos.put(hotel.uid, List.of(Map.of("photo", "photos/h1.jpg"), Map.of("photo", "photos/h2.jpg")));
			server.store.reviews.put(hotel.uid, new ArrayList<>(List.of(Map.of("score", 60), Map.of("score", 100))));
		}
		ShopInfoFinalActivity page = shopPage(logIn(me), R.id.layout_shop_jd, "如家");
		waitUntil(() -> ContactsTest.text(page, R.id.tv_jj).equals("干净卫生"));
		assertEquals("", ContactsTest.text(page, R.id.tv_sjh));
		assertEquals(4f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0);
		// With certification 1, the badge is visible.
		assertEquals(View.VISIBLE, page.findViewById(R.id.img_rz).getVisibility());
		assertEquals("0.85km", ContactsTest.text(page, R.id.tv_jl));

		// The photo screen is built straight from the intent ProfileTest.photos gives, and its
		// grid holds both seeded photos.
		ImgsShowActivity photos = Robolectric.buildActivity(ImgsShowActivity.class, ProfileTest.photos(page, 2)).setup().get();
		assertEquals(2, ((GridView) photos.findViewById(R.id.gridView_imgs)).getAdapter().getCount());
		page.findViewById(R.id.tv_address_info).performClick();
		MapActivity map = next(page, MapActivity.class);
		assertEquals("如家", ((TitelCustom) map.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		page.findViewById(R.id.tv_phone_info).performClick();
		Intent call = shadowOf(page).getNextStartedActivity();
		// The call intent dials the telephone set by shop().
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-1234", call.getDataString());
		page.findViewById(R.id.tv_msg).performClick();
		TalkActivity talk = next(page, TalkActivity.class);
		assertEquals("如家", ((TitelCustom) talk.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());

		// Each action opens a text dialog, and the typed text is then looked for where the server
		// keeps it. The follow and the friend request arrive in the shop owner's inbox; the remark
		// is stored under the user's uid and then the shop's uid; the report sits among the
		// reports.
		page.findViewById(R.id.tv_attention).performClick();
		ContactsTest.answer(page, "关注一下");
		waitUntil(() -> inbox(hotel.uid).contains("关注一下"));
		ContactsTest.menu(page, page.getString(R.string.bzm));
		ContactsTest.answer(page, "常住");
		waitUntil(() -> "常住".equals(server.store.marks.getOrDefault(me.uid, Map.of()).get(hotel.uid)));
		ContactsTest.menu(page, page.getString(R.string.jb));
		ContactsTest.answer(page, "虚假宣传");
		waitUntil(() -> server.store.reports.stream().anyMatch(report -> "虚假宣传".equals(report.get("contents"))));
		ContactsTest.menu(page, page.getString(R.string.addFriends2));
		ContactsTest.answer(page, "交个朋友");
		waitUntil(() -> inbox(hotel.uid).contains("交个朋友"));

		// sb2 is a toggle: the first click adds the shop to the user's shieldmyfrend set and the
		// second click removes it. Each toast is awaited before the set is read.
		page.findViewById(R.id.sb2).performClick();
		waitUntil(() -> ShadowToast.showedToast("已设置"));
		assertTrue(Store.of(server.store.shieldmyfrend, me.uid).contains(hotel.uid));
		page.findViewById(R.id.sb2).performClick();
		waitUntil(() -> ShadowToast.showedToast("已取消"));
		assertFalse(Store.of(server.store.shieldmyfrend, me.uid).contains(hotel.uid));
		// The user was made VIP before the page opened. sb3 shows, and its click puts the shop in
		// the user's quietly set.
		assertEquals(View.VISIBLE, page.findViewById(R.id.tbr_sb3).getVisibility());
		page.findViewById(R.id.sb3).performClick();
		waitUntil(() -> ShadowToast.showedToast("已设为安静"));
		assertTrue(Store.of(server.store.quietly, me.uid).contains(hotel.uid));
	}

	@Test
	public void reviewsPagedAndAddedWithStarsAndAPhoto() throws Exception {
		Store.Shop ktv = shop("欢唱", "休闲娱乐", "KTV", 10101, 39.90, 116.40);
		// Times are in seconds: review i is an hour plus i seconds old, so review 0 is the newest
		// and heads the list.
		long now = System.currentTimeMillis() / 1000;
		List<Map<String, Object>> reviews = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			Map<String, Object> review = new java.util.HashMap<>();
			review.put("name", "顾客" + i);
			review.put("contents", "第" + i + "条");
			review.put("score", 60);
			review.put("time", now - 3600 - i);
			review.put("img", List.of());
			reviews.add(review);
		}
		synchronized (server.store) {
			server.store.reviews.put(ktv.uid, reviews);
		}
		Store.User me = ContactsTest.newUser("歌手", 1);
		ShopInfoFinalActivity page = shopPage(logIn(me), R.id.layout_shop_xx, "欢唱");
		// The page is awaited through its rating: all twelve scores are 60, which is 3 stars.
		waitUntil(() -> ((RatingBar) page.findViewById(R.id.ratingBar)).getRating() == 3f);
		page.findViewById(R.id.tbr_rating).performClick();
		CommentsFinalActivity comments = next(page, CommentsFinalActivity.class);
		PullToRefreshBase<ListView> pull = (PullToRefreshBase<ListView>) comments.findViewById(R.id.listView_comments);
		ListView list = pull.getRefreshableView();
		// Ten of the twelve reviews come on the first page and the other two after a pull up; a
		// further pull brings the no-more-data toast.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("顾客0", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("第0条", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(3f, ((RatingBar) first.findViewById(R.id.ratingBar)).getRating(), 0);
		pull(pull, false);
		waitUntil(() -> list.getAdapter().getCount() == 12);
		pull(pull, false);
		waitUntil(() -> comments.getString(R.string.app_list_noMoreData).equals(ShadowToast.getTextOfLatestToast()));

		((TitelCustom) comments.findViewById(R.id.titelCustom)).img_title_right.performClick();
		// The intent is only peeked, so it stays queued for next, and it is kept so the add
		// screen's result can be delivered against it later.
		Intent toAdd = shadowOf(comments).peekNextStartedActivity();
		CommentAddFinalActivity add = next(comments, CommentAddFinalActivity.class);
		TitelCustom title = (TitelCustom) add.findViewById(R.id.titelCustom);
		title.tv_title_right.performClick();
		// An empty submit gives the app_no_null toast that names the comment field.
		assertEquals(add.getString(R.string.app_no_null, add.getString(R.string.comment_info)), ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) add.findViewById(R.id.gridView_imgs);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView).performClick();
		ProfileTest.pickPicture(add, ProfileTest.picture("room.png"));
		// The picked picture raises the grid's count to 2.
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		((EditText) add.findViewById(R.id.edt_content)).setText("音响很好");
		((RatingBar) add.findViewById(R.id.ratingBar)).setRating(4.5f);
		title.tv_title_right.performClick();
		waitUntil(add::isFinishing);
		// A rating of 4.5 stars is stored as score 90, at 20 points per star. The new review sits
		// at index 0, and its image name is a key of the uploaded files.
		Map<String, Object> added = server.store.reviews.get(ktv.uid).get(0);
		assertEquals(90, added.get("score"));
		assertEquals(me.name, added.get("name"));
		assertTrue(server.store.files.containsKey(((List<String>) added.get("img")).get(0)));

		// The add screen's result is handed by hand to the list screen, which reloads. That gives
		// 13 reviews with the newest first, and one photo in its row.
		shadowOf(comments).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitUntil(() -> list.getAdapter().getCount() == 13);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("音响很好", ((TextView) newest.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(1, ((GridView) newest.findViewById(R.id.gridView_imgs)).getAdapter().getCount());
	}

	/** The device's last known place, which the location stand-in hands on. */
	private static void deviceAt(double lat, double lng) {
		// The fix is put on the network provider and stamped with the current time; the roam and
		// apply tests take it as the device's place.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** A user that the server saw last at a place. */
	private static Store.User seenAt(String name, double lat, double lng) {
		Store.User user = ContactsTest.newUser(name, 1);
		synchronized (server.store) {
			// The place is stored as {lat, lng} under the user's uid.
			server.store.locations.put(user.uid, new double[] {lat, lng});
		}
		return user;
	}

	/** The list of the roam screen's tab that shows. */
	private static ListView roamList(RoamActivity roam) {
		// Idles first, so a tab switch has swapped in the shown layout before its list is looked
		// up under layout_show.
		shadowOf(Looper.getMainLooper()).idle();
		return ((PullToRefreshBase<ListView>) roam.findViewById(R.id.layout_show).findViewById(R.id.listView_users)).getRefreshableView();
	}

	@Test
	public void roamFromTheDevicesPlaceAndFromTheSavedOneToPeopleAndShops() {
		// Seen from the device at 23.13, 113.26: 广州甲 is 0.001° north, about 0.11 km; 广州乙 is 0.01°,
		// about 1.1 km; the tea house is 0.002°. 深圳甲 is 0.001° from the user's saved place.
		Store.User here1 = seenAt("广州甲", 23.131, 113.26);
		seenAt("广州乙", 23.14, 113.26);
		Store.Shop shop = shop("珠江茶楼", "生活服务", "洗衣", 20101, 23.132, 113.26);
		seenAt("深圳甲", 22.541, 113.93);
		Store.User me = ContactsTest.newUser("漫游者", 0);
		me.is_vip = 1;
		synchronized (server.store) {
			// The saved place lies far from the device's, so the two roam starts can be told apart
			// by latitude alone.
			server.store.locations.put(me.uid, new double[] {22.54, 113.93});
			me.districtid = 20201;
		}
		deviceAt(23.13, 113.26);
		MainFinalActivity main = ContactsTest.logIn(me);
		ContactsTest.tab(main, R.id.radio_fx);
		main.findViewById(R.id.tbr_my).performClick();
		RoamMapActivity map = next(main, RoamMapActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		TitelCustom title = (TitelCustom) map.findViewById(R.id.titelCustom);

		title.tv_title_right.performClick();
		Intent toRoam = shadowOf(map).peekNextStartedActivity();
		// The right title button starts the roam from the device fix, so the AddressInfo extra
		// carries 23.13.
		assertEquals(23.13, ((AddressInfo) toRoam.getSerializableExtra(AddressInfo.class.getName())).getLatitude(), 1e-9);
		RoamActivity roam = next(map, RoamActivity.class);
		assertEquals(View.VISIBLE, roam.findViewById(R.id.rg).getVisibility());
		ListView people = roamList(roam);
		// The people tab lists the two Guangzhou users nearest first; only the first two rows are
		// checked.
		waitUntil(() -> rows(people).size() >= 2 && rows(people).subList(0, 2).equals(List.of("广州甲", "广州乙")));
		people.performItemClick(null, 0, 0);
		Intent profile = shadowOf(roam).getNextStartedActivity();
		assertEquals(UserInfoFinalActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(here1.uid, profile.getLongExtra("uid", -1));

		roam.findViewById(R.id.rb2).performClick();
		ListView shops = roamList(roam);
		// rb2 switches to the shops tab, where the tea house comes first.
		waitUntil(() -> !rows(shops).isEmpty() && rows(shops).get(0).equals("珠江茶楼"));
		shops.performItemClick(null, 0, 0);
		assertEquals(shop.uid, next(roam, ShopInfoFinalActivity.class).getIntent().getLongExtra("uid", -1));

		// After myBtn, each poll taps the title button again and drains every started intent. It
		// keeps the last one in a one-slot array, because the lambda can only write through an
		// effectively final reference. The wait ends when that intent's latitude is the saved
		// 22.54 rather than 23.13. If a first poll starts nothing, the slot is still null and the
		// poll fails.
		map.findViewById(R.id.myBtn).performClick();
		Intent[] toThere = new Intent[1];
		waitUntil(() -> {
			title.tv_title_right.performClick();
			for (Intent intent; (intent = shadowOf(map).getNextStartedActivity()) != null; toThere[0] = intent) {
			}
			return ((AddressInfo) toThere[0].getSerializableExtra(AddressInfo.class.getName())).getLatitude() == 22.54;
		});
		// That roam screen is built straight from the kept intent, and 深圳甲, nearest the saved
		// place, comes first.
		ListView there = roamList(Robolectric.buildActivity(RoamActivity.class, toThere[0]).setup().get());
		waitUntil(() -> !rows(there).isEmpty() && rows(there).get(0).equals("深圳甲"));

		ContactsTest.tab(main, R.id.radio_fx);
		main.findViewById(R.id.tbr_gzh).performClick();
		RoamActivity around = next(main, RoamActivity.class);
		// Opened from tbr_gzh, the roam screen has no tab group and lists shops, with the tea
		// house first.
		assertEquals(View.GONE, around.findViewById(R.id.rg).getVisibility());
		ListView aroundShops = roamList(around);
		waitUntil(() -> !rows(aroundShops).isEmpty() && rows(aroundShops).get(0).equals("珠江茶楼"));
	}

	/** From the W tab, the member centre's button for months of VIP, to the payment by Alipay. */
	private static Activity_Pay payForVip(MainFinalActivity main, int button) {
		ContactsTest.tab(main, R.id.radio_w);
		main.findViewById(R.id.tbr_hyzx).performClick();
		HYZXActivity centre = next(main, HYZXActivity.class);
		centre.findViewById(button).performClick();
		Activity_Pay pay = next(centre, Activity_Pay.class);
		// Union pay is refused with the nonsupport toast, and the test then picks the other
		// checkbox.
		pay.findViewById(R.id.checkbox_unionpay).performClick();
		pay.findViewById(R.id.bt_confirm_payment).performClick();
		assertEquals(pay.getString(R.string.nonsupport), ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.checkbox_treasure).performClick();
		pay.findViewById(R.id.bt_confirm_payment).performClick();
		// ProgressDialog is itself an AlertDialog, so it is ruled out; otherwise the wait could
		// end on the spinner instead of the result dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return pay;
	}

	@Test
	public void aVipPurchaseThatThePaymentServiceLeavesUnpaidChangesNothing() {
		Store.User me = ContactsTest.newUser("想当会员", 0);
		// With paid false, the real pay call answers. The result dialog says the payment was not
		// made, closing it keeps the pay screen, and neither the app's user nor the store's user
		// becomes VIP.
		Activity_Pay pay = payForVip(ContactsTest.logIn(me), R.id.tv_open6Vip);
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(result).getMessage().toString().contains("payment not made"));
		result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pay.isFinishing());
		assertEquals(0, MainApplication.getInstance().getUserInfo().getIs_vip());
		assertEquals(0, me.is_vip);
	}

	@Test
	public void aPaidVipPurchaseMakesTheUserVipInTheApp() {
		Store.User me = ContactsTest.newUser("会员甲", 0);
		MainFinalActivity main = ContactsTest.logIn(me);
		Activity_Pay pay;
		// paid is static and read by every payment in the suite, so the finally resets it even if
		// payForVip fails. It only has to hold until the result dialog shows.
		ShadowAliPay.paid = true;
		try {
			pay = payForVip(main, R.id.tv_open12Vip);
		} finally {
			ShadowAliPay.paid = false;
		}
		// This is the order the app handed to pay. Its trade number is VIP, the user's uid, T and
		// digits; the total fee is 90.00 for the twelve-month button; and it carries an RSA
		// signature. The order itself is the assertion message, so a failure prints it.
		assertTrue(ShadowAliPay.order, ShadowAliPay.order.matches("partner=\"\\d+\"&seller_id=\"\\d+\"&out_trade_no=\"VIP"
				+ me.uid + "T\\d+\"&subject=\".*\"&body=\".*\"&total_fee=\"90.00\"&notify_url=\"http://\\S+\"&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"&sign=\"[A-Za-z0-9%]+\"&sign_type=\"RSA\""));
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(pay.getString(R.string.app_pay_success), shadowOf(result).getMessage().toString());
		result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.isFinishing());
		assertEquals(1, MainApplication.getInstance().getUserInfo().getIs_vip());
		// After paying, the app's copy of the user is VIP while the store's user stays 0, and
		// closing the success dialog starts the main screen.
		assertEquals(0, me.is_vip);
		assertEquals(MainFinalActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	/** Types into the text dialog that the row opens. */
	private static void typeIn(Activity a, int row, String text) {
		a.findViewById(row).performClick();
		ContactsTest.answer(a, text);
	}

	/** The text of the custom toast that the app showed last. */
	private static String toastView() {
		// Looks up the app's own R.id.message in the toast view. That id is not the framework's
		// message id that ShadowToastWithView fills.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void applyAsAShopWithIconLicenceAddressAndIndustry() throws Exception {
		Store.User me = ContactsTest.newUser("店主", 0);
		// The device fix at 30.25, 120.16 comes back through the map screen as the shop's lat and
		// lng.
		deviceAt(30.25, 120.16);
		MainFinalActivity main = ContactsTest.logIn(me);
		ContactsTest.tab(main, R.id.radio_w);
		main.findViewById(R.id.tbr_sjsq).performClick();
		ShopApplyActivity apply = next(main, ShopApplyActivity.class);
		apply.findViewById(R.id.tv_shop_agreement).performClick();
		AgreementInfoActivity agreement = next(apply, AgreementInfoActivity.class);
		assertEquals(apply.getString(R.string.app_agreement_shop),
				((TitelCustom) agreement.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		assertEquals(apply.getString(R.string.shangjia_xieyi), ContactsTest.text(agreement, R.id.tv_info));

		apply.findViewById(R.id.btn_submit1).performClick();
		// Peeked and kept, so the form's result can be handed back to the apply screen at the end.
		Intent toForm = shadowOf(apply).peekNextStartedActivity();
		UserApplyToShopActivity form = next(apply, UserApplyToShopActivity.class);
		form.findViewById(R.id.tbr_icon).performClick();
		ProfileTest.pickPicture(form, ProfileTest.picture("teahouse.png"));
		GridView licence = (GridView) form.findViewById(R.id.gridView_imgs);
		licence.getAdapter().getView(0, null, licence).findViewById(R.id.imageView).performClick();
		ProfileTest.pickPicture(form, ProfileTest.picture("licence-tea.png"));
		// Waits until the licence is in the adapter's data and the progress dialog fragment is
		// gone, so both pictures are settled before typing starts.
		waitUntil(() -> ((ImgsShow2GridViewAdapter) licence.getAdapter()).lstData.size() == 1
				&& form.getFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()) == null);
		typeIn(form, R.id.tbr_name, "西湖茶馆");
		typeIn(form, R.id.tbr_phone, "0571-888");
		typeIn(form, R.id.tbr_jj, "临湖品茶");
		typeIn(form, R.id.tbr_zxyh, "新客八折");
		assertEquals("西湖茶馆", ContactsTest.text(form, R.id.tv_name));
		// The show-external switch is expected to end up as is_show 1.
		form.findViewById(R.id.sb_show_external).performClick();

		((TitelCustom) form.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		// Without an industry, submitting gives the app_select_hy toast, and the store gets no
		// shop.
		assertEquals(form.getString(R.string.app_select_hy), ShadowToast.getTextOfLatestToast());
		assertFalse(server.store.shops.containsKey(me.uid));

		form.findViewById(R.id.tbr_hy).performClick();
		Intent toHy = shadowOf(form).getNextStartedActivity();
		HYselectActivity hy = Robolectric.buildActivity(HYselectActivity.class, toHy).setup().get();
		// Each row opens a chooser dialog, confirmed at its default choice; the result reads
		// 美食(中餐).
		for (int row : new int[] {R.id.tbr_hy, R.id.tbr_category}) {
			hy.findViewById(row).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.textView_sure).performClick();
		}
		((TitelCustom) hy.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		shadowOf(form).receiveResult(toHy, shadowOf(hy).getResultCode(), shadowOf(hy).getResultIntent());
		form.findViewById(R.id.tbr_address).performClick();
		Intent toMap = shadowOf(form).getNextStartedActivity();
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class, toMap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The back key on the map screen hands back the place, which is the device fix set above.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(form).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("美食(中餐)", ContactsTest.text(form, R.id.tv_hy));

		((TitelCustom) form.findViewById(R.id.titelCustom)).tv_title_right.performClick();
		// The form finishes with RESULT_OK. The store then holds the shop under the user's uid,
		// with the typed fields, the phone in both phone and tel, the chosen industry and
		// classify, and the device place. It also holds both uploaded pictures as file keys, and
		// the user's type is now 101, the value the next test uses for a pending shop.
		waitUntil(form::isFinishing);
		assertEquals("申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Store.Shop shop = server.store.shops.get(me.uid);
		assertEquals(List.of("西湖茶馆", "0571-888", "0571-888", "临湖品茶", "新客八折", "美食", "中餐", "30.25", "120.16"),
				List.of(shop.name, shop.phone, shop.tel, shop.introduction, shop.preferential, shop.industryid,
						shop.classifyid, shop.lat, shop.lng));
		assertEquals(1, shop.is_show);
		assertTrue(server.store.files.containsKey(shop.head));
		assertTrue(server.store.files.containsKey(shop.licenseimage));
		assertEquals(101, me.type);
		// The form's result goes back to the apply screen; nothing is asserted after it.
		shadowOf(apply).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void aPendingShopWaitsAndAnAcceptedOneMayOnlyPayToBecomeAVipShop() {
		Store.User pending = ContactsTest.newUser("待审", 0);
		// With type 101, both buttons answer with the shop_audit toast in the app's own toast view
		// and start nothing. The apply screen is built directly, with the pending user logged in.
		pending.type = 101;
		ContactsTest.tab(ContactsTest.logIn(pending), R.id.radio_w);
		ShopApplyActivity apply = Robolectric.buildActivity(ShopApplyActivity.class).setup().get();
		apply.findViewById(R.id.btn_submit1).performClick();
		assertEquals(apply.getString(R.string.shop_audit), toastView());
		apply.findViewById(R.id.btn_submit2).performClick();
		assertEquals(apply.getString(R.string.shop_audit), toastView());
		assertNull(shadowOf(apply).getNextStartedActivity());

		Store.User shop = ContactsTest.newUser("老店", 0);
		// With type 110, the first button says shop_is. The second opens payment titled for a VIP
		// shop, carrying an intent for the apply form as its type extra.
		shop.type = 110;
		MainFinalActivity main = ContactsTest.logIn(shop);
		ContactsTest.tab(main, R.id.radio_w);
		main.findViewById(R.id.tbr_sjsq).performClick();
		ShopApplyActivity again = next(main, ShopApplyActivity.class);
		again.findViewById(R.id.btn_submit1).performClick();
		assertEquals(again.getString(R.string.shop_is), toastView());
		again.findViewById(R.id.btn_submit2).performClick();
		Activity_Pay pay = next(again, Activity_Pay.class);
		assertEquals(again.getString(R.string.app_pay_VIPshop),
				((TitelCustom) pay.findViewById(R.id.titelCustom)).tv_title_tv.getText().toString());
		assertEquals(UserApplyToShopActivity.class.getName(),
				((Intent) pay.getIntent().getParcelableExtra("type")).getComponent().getClassName());
	}

	@Test
	public void aBlacklistedQuietShopHidesItsActionsAndOpensWithoutSendingItsSwitch() {
		Store.Shop shop = shop("拉黑店", "购物", "服装", 10101, 39.90, 116.40);
		Store.User me = ContactsTest.newUser("挑剔", 0);
		me.is_vip = 1;
		synchronized (server.store) {
			// The darker and quietly sets both hold the shop before its page opens.
			Store.of(server.store.darker, me.uid).add(shop.uid);
			Store.of(server.store.quietly, me.uid).add(shop.uid);
		}
		ShopInfoFinalActivity page = shopPage(logIn(me), R.id.layout_shop_gw, "拉黑店");
		// The function area hides and sb3 shows checked, yet no toast appears, whereas the click
		// on sb3 in the second test did bring one.
		waitUntil(() -> page.findViewById(R.id.ll_functionarea).getVisibility() == View.GONE);
		assertTrue(((CompoundButton) page.findViewById(R.id.sb3)).isChecked());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The texts waiting for the user's next poll. */
	private static List<String> inbox(long uid) {
		List<String> texts = new ArrayList<>();
		// The cm_msg texts are copied under the store's monitor, so the caller holds a snapshot; a
		// uid with no inbox gives an empty list.
		synchronized (server.store) {
			for (Store.Msg msg : server.store.inbox.getOrDefault(uid, List.of())) {
				texts.add(msg.cm_msg);
			}
		}
		return texts;
	}
}
