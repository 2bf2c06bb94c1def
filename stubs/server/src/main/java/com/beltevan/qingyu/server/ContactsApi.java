/*
 * The server stand-in's contacts endpoints.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ContactsApi {
	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/chatfriends/lists", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			String name = r.param("name", "");
			List<User> list = new ArrayList<>();
			for (long uid : store.friends.getOrDefault(me.uid, Collections.emptySet())) {
				User friend = store.user(uid);
				if (friend != null && friend.name.contains(name)) {
					list.add(friend);
				}
			}
			return Reply.ok(list);
		});
	}
}
