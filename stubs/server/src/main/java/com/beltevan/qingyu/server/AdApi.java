/*
 * The server stand-in's advertisements: the one shown at a place of the app, when there is one.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;

class AdApi {
	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/ad/current", r -> {
			if (store.session(r.param("ucode")) == null) {
				return Reply.relogin();
			}
			Object ad = store.ads.get(r.param("uname", ""));
			return ad == null ? Reply.ok() : Reply.ok(ad);
		});
	}
}
