/*
 * Launches the app under Robolectric: each test starts the welcome activity, lets the main looper
 * run a second of delayed work, and takes the index activity that follows. One test clicks through
 * to register and login; the other first saves a user that is not valid JSON.
 */
package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beltevan.qingyu.view.activity.IndexActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.RegisterActivity;
import com.beltevan.qingyu.view.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start from the launcher: the splash, then the start screen with no saved user. Also the
 * README's start command, which prints the screen that shows.
 */
public class StartTest extends AppTestBase {

	private IndexActivity startFromLauncher() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Robolectric's paused main looper holds delayed tasks after setup(); idleFor moves its
		// clock 1000 ms ahead and runs those due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		IndexActivity index = next(welcome, IndexActivity.class);
		System.out.println("screen: " + index.getClass().getSimpleName());
		return index;
	}

	@Test
	public void newUserReachesRegisterAndLogin() {
		IndexActivity index = startFromLauncher();
		index.findViewById(R.id.button_register).performClick();
		assertEquals(RegisterActivity.class, next(index, RegisterActivity.class).getClass());
		index.findViewById(R.id.button_login).performClick();
		assertEquals(LoginActivity.class, next(index, LoginActivity.class).getClass());
	}

	@Test
	public void savedUserThatDoesNotParseStartsAtIndex() {
		// commit() writes synchronously, so the bad value is stored before launch; the test passes
		// if startFromLauncher returns without throwing.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE)
				.edit().putString("user_info", "{not json").commit();
		startFromLauncher();
	}
}
