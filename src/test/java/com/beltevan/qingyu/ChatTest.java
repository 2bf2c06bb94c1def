package com.beltevan.qingyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.server.Store;
import com.beltevan.qingyu.service.GetMsgService;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Chat between the user logged in on the app and other users driven through the server's own
 * endpoints: sending every kind of message, the message menu, receiving by the polling service,
 * the sessions list, the requests screen and the big-emoji store.
 */
public class ChatTest extends AppTestBase {

	/** The user logged in on the app. */
	private static Store.User user;

	private static MainFinalActivity logIn() {
		String phone = AccountTest.newPhone();
		user = new Store.User();
		user.phone = phone;
		user.password = "secret1";
		user.name = "用户" + phone.substring(7);
		synchronized (server.store) {
			server.store.add(user);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return AccountTest.login(login, phone, "secret1");
	}

	/** Another user of the server, signed in there; returns its ucode. */
	private static String other(String name, Store.User[] out) {
		Store.User other = new Store.User();
		other.name = name;
		synchronized (server.store) {
			server.store.add(other);
			out[0] = other;
			return server.store.newSession(other);
		}
	}

	/** A form POST to the server as the app makes it; returns the reply. */
	static JsonObject post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://app-server.example/" + path).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** Starts the polling service that the main screen asked for, as the host does. */
	private static GetMsgService startPolling(MainFinalActivity main) {
		Intent intent = shadowOf(main).getNextStartedService();
		return Robolectric.buildService(GetMsgService.class, intent).create().startCommand(0, 1).get();
	}

	/** Lets the polling service run one more round (2 s) and its reply arrive. */
	private static void poll() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Map<String, String>> storedMsgs() {
		return new MsgDaoImpl(RuntimeEnvironment.getApplication()).query2MapList(
				"select * from t_msg where uid_current = ? order by id", new String[] {user.uid + ""});
	}

	@Test
	public void aFriendsMessageArrivesOnceAndShowsInTheMessagesTabWithANotification() throws Exception {
		MainFinalActivity main = logIn();
		Store.User[] friend = new Store.User[1];
		String ucode = other("李雷", friend);
		JsonObject sent = post("api/chatsendtext/text", "ucode", ucode, "cm_obj_id", user.uid + "",
				"cm_obj_type", "1", "cm_msg_type", "10", "text", "晚上一起吃饭");
		assertEquals(friend[0].uid, sent.getAsJsonObject("data").get("cm_user_id").getAsLong());
		startPolling(main);

		ListView sessions = ((PullToRefreshListView) main.findViewById(R.id.listView_msgs)).getRefreshableView();
		waitUntil(() -> sessions.getAdapter().getCount() == 1);
		poll();
		assertEquals(1, storedMsgs().size());
		assertEquals("晚上一起吃饭", storedMsgs().get(0).get("cm_msg"));
		TextView badge = (TextView) main.findViewById(R.id.tv_unreadCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("晚上一起吃饭", shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString());

		JsonObject receipts = post("api/chatgetmsg/msg", "ucode", ucode);
		assertEquals(80, receipts.getAsJsonArray("data").get(0).getAsJsonObject().get("cm_msg_type").getAsInt());
		assertTrue(receipts.getAsJsonArray("data").get(0).getAsJsonObject().get("cm_msg").getAsString()
				.contains(sent.getAsJsonObject("data").get("cm_id").getAsString()));
	}
}
