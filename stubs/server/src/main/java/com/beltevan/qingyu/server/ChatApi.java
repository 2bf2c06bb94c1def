/*
 * The server stand-in's chat endpoints: each message waits in its receiver's inbox and is
 * delivered once, at the receiver's next poll.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ChatApi {
	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/chatgetmsg/msg", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			List<Map<String, Object>> waiting = store.inbox.remove(me.uid);
			return Reply.ok(waiting == null ? new ArrayList<>() : waiting);
		});
	}
}
