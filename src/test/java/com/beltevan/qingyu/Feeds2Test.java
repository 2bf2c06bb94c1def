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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.tl.TLAddFinalActivity;
import com.beltevan.qingyu.tl.TLsActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.activity.YYYFinalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds, part two, from the discover tab: circles, XY and XZ posts, TL posts, drafts, the shake.
 */
public class Feeds2Test extends AppTestBase {

	/** A user the server knows, last seen at the given place. */
	private static Store.User user(String name, int sex, double lat, double lng) {
		Store.User user = new Store.User();
		user.phone = AccountTest.newPhone();
		user.password = "secret1";
		user.name = name;
		user.sex = sex;
		user.birthday = "1990-05-01";
		synchronized (server.store) {
			server.store.add(user);
			server.store.locations.put(user.uid, new double[] {lat, lng});
		}
		return user;
	}

	private static MainFinalActivity logIn(Store.User user) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return AccountTest.login(login, user.phone, "secret1");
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
			post.id = server.store.newPostId();
			post.time = System.currentTimeMillis() / 1000;
			server.store.feeds.get(feed).add(post);
		}
		return post;
	}

	/** Opens a row of the discover tab. */
	private static <T extends Activity> T discover(MainFinalActivity main, int row, Class<T> screen) {
		main.findViewById(R.id.radio_fx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(row).performClick();
		return next(main, screen);
	}

	/** What a list row shows in one of its views. */
	private static String shown(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The text each row of a list shows in one of its views. */
	private static List<String> shown(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(shown(list, i, id));
		}
		return texts;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void result(Activity from, Activity finished) {
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void tlShowsMenAndWomenApartAddsDeletesAndOpensTheProfile() {
		Store.User man = user("张伟", 0, 39.91, 116.40);
		Store.User woman = user("李娜", 1, 39.92, 116.40);
		post("tong", man, "周末爬山", 0);
		post("tong", woman, "一起看电影", 0);
		Store.User me = user("王强", 0, 39.90, 116.40);
		TLsActivity tls = discover(logIn(me), R.id.tbr_tl, TLsActivity.class);

		ListView men = tls.tlsFragment_nan.pullToRefreshListView_tls.getRefreshableView();
		waitUntil(() -> shown(men, R.id.tv_titel).contains("周末爬山"));
		assertFalse(shown(men, R.id.tv_titel).contains("一起看电影"));
		int row = shown(men, R.id.tv_titel).indexOf("周末爬山");
		assertEquals("1.11km", shown(men, row, R.id.tv_jl));
		assertEquals(View.INVISIBLE, men.getAdapter().getView(row, null, men).findViewById(R.id.tv_del).getVisibility());
		men.performItemClick(null, row, row);
		Intent profile = shadowOf(tls).getNextStartedActivity();
		assertEquals(UserInfoFinalActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(man.uid, profile.getLongExtra("uid", 0));

		tls.findViewById(R.id.rb2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView women = tls.tlsFragment_nv.pullToRefreshListView_tls.getRefreshableView();
		waitUntil(() -> shown(women, R.id.tv_titel).contains("一起看电影"));
		assertFalse(shown(women, R.id.tv_titel).contains("周末爬山"));
		tls.findViewById(R.id.rb1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		((TitelCustom) tls.findViewById(R.id.titelCustom)).img_title_right.performClick();
		TLAddFinalActivity add = next(tls, TLAddFinalActivity.class);
		AccountTest.type(add, R.id.edt_titel, "周五打球");
		AccountTest.type(add, R.id.edt_content, "篮球场见");
		AccountTest.click(add, R.id.tv_title_right);
		waitUntil(add::isFinishing);
		result(tls, add);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(men, R.id.tv_titel).contains("周五打球"));

		int mine = shown(men, R.id.tv_titel).indexOf("周五打球");
		men.getAdapter().getView(mine, null, men).findViewById(R.id.tv_del).performClick();
		confirm();
		waitUntil(() -> !shown(men, R.id.tv_titel).contains("周五打球"));
		synchronized (server.store) {
			assertTrue(server.store.feeds.get("tong").stream().noneMatch(p -> p.uid == me.uid));
		}
	}

	/** Shakes the device: the accelerometer reads past the app's threshold on one axis. */
	private static void shake(Activity screen) {
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {19f, 9.8f, 0f}).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
	}

	private static YYYFinalActivity openShake(Store.User user) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		return discover(logIn(user), R.id.tbr_yyy, YYYFinalActivity.class);
	}

	@Test
	public void aShakeFindsWhoShookInTheSameMinuteAndOpensTheirProfile() {
		Store.User other = user("赵敏", 1, 39.90, 116.41);
		YYYFinalActivity first = openShake(other);
		shake(first);
		waitUntil(() -> first.getString(R.string.yyy_not_users).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, first.findViewById(R.id.listView_users).getVisibility());

		Store.User me = user("周杰", 0, 39.90, 116.40);
		YYYFinalActivity yyy = openShake(me);
		shake(yyy);
		ListView users = (ListView) yyy.findViewById(R.id.listView_users);
		waitUntil(() -> users.getVisibility() == View.VISIBLE);
		assertEquals(List.of("赵敏"), shown(users, R.id.tv_name));
		assertEquals("0.85km", shown(users, 0, R.id.tv_jl));

		users.performItemClick(null, 0, 0);
		UserInfoFinalActivity profile = next(yyy, UserInfoFinalActivity.class);
		assertEquals(other.uid, profile.getIntent().getLongExtra("uid", 0));
	}
}
