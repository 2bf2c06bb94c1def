package com.beltevan.qingyu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.server.StubServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the server stand-in on 127.0.0.1:80, which the hosts
 * file gives every host name of the app. The server starts once for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowToastWithView.class, ShadowAliPay.class})
public abstract class AppTestBase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new StubServer(80).start();
		}
	}

	/** Runs the main looper, letting real HTTP replies arrive, until done or ten seconds pass. */
	protected static void waitUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the replies to the requests sent so far arrive, so that none of them undoes what comes next. */
	protected static void settled(ProgressDialogFragment progress) {
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> progress.msgList.isEmpty());
	}

	/** Starts the screen that the activity started last, as the host does. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
