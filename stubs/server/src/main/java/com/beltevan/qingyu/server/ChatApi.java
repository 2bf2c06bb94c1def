/*
 * The server stand-in's chat endpoints: each message waits in its receiver's inbox and is
 * delivered once, at the receiver's next poll (a follow is a text message too); a one-to-one message, once delivered, sends its
 * sender a read receipt (type 80). Uploaded images and voices are served back by URL.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.StubServer.Request;
import com.beltevan.qingyu.server.Store.Group;
import com.beltevan.qingyu.server.Store.Msg;
import com.beltevan.qingyu.server.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
			List<Msg> waiting = store.inbox.remove(me.uid);
			for (Msg msg : waiting == null ? new ArrayList<Msg>() : waiting) {
				if (msg.cm_obj_type == 1 && msg.cm_msg_type != 80) {
					store.deliver(store.newMsg(me.uid, msg.cm_user_id, 1, 80, "{\"cm_id\":" + msg.cm_id + "}"), msg.cm_user_id);
				}
			}
			return Reply.ok(waiting == null ? new ArrayList<>() : waiting);
		});
		StubServer.Endpoint text = r -> send(store, r, r.param("text", ""));
		server.on("api/chatsendtext/text", text);
		server.on("api/chatsendtext/attention", r -> {
			Reply reply = text.handle(r);
			return reply.body.has("data") ? Reply.done("已关注") : reply;
		});
		server.on("api/chatsendtext/location", r -> {
			Map<String, Object> location = new LinkedHashMap<>();
			location.put("lng", r.param("lng"));
			location.put("lat", r.param("lat"));
			location.put("content", r.param("content"));
			return send(store, r, StubServer.GSON.toJson(location));
		});
		server.on("api/chatsendtext/friendscart", r -> {
			User card = store.user(r.intParam("uid", -1));
			if (card == null) {
				return Reply.error(1, "用户不存在");
			}
			Map<String, Object> userinfo = new LinkedHashMap<>();
			userinfo.put("uid", card.uid);
			userinfo.put("name", card.name);
			userinfo.put("head", card.head);
			userinfo.put("lovelang", card.lovelang);
			Map<String, Object> cart = new LinkedHashMap<>();
			cart.put("uid", card.uid);
			cart.put("userinfo", userinfo);
			return send(store, r, StubServer.GSON.toJson(cart));
		});
		server.on("api/chatsendfile/image", r -> upload(store, r, "image", "jpg", "w", "h"));
		server.on("api/chatsendfile/voice", r -> upload(store, r, "voice", "amr", "time", null));
		server.on("api/chatstatus/delete_msg", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Msg msg = store.messages.get((long) r.intParam("cm_id", -1));
			if (msg == null || msg.cm_user_id != me.uid) {
				return Reply.error(1, "只能撤回自己的消息");
			}
			store.messages.remove(msg.cm_id);
			store.inbox.values().forEach(waiting -> waiting.remove(msg));
			return Reply.done("消息已撤回");
		});
	}

	/** Stores the uploaded file under dir/ and sends its path with the two numbers it names. */
	private static Reply upload(Store store, Request r, String field, String type, String number1, String number2) {
		byte[] file = r.files.get(field);
		if (file == null || file.length == 0) {
			return Reply.error(1, "文件为空");
		}
		String src = field + "/" + System.nanoTime() + "." + type;
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("src", src);
		content.put(number1, Float.parseFloat(r.param(number1, "0")));
		if (number2 != null) {
			content.put(number2, Float.parseFloat(r.param(number2, "0")));
		}
		Reply reply = send(store, r, StubServer.GSON.toJson(content));
		if (reply.body.has("data")) {
			store.files.put(src, file);
		}
		return reply;
	}

	/**
	 * Sends cm_msg from the signed-in user to cm_obj_id: a user (type 1), a group's other members
	 * (type 2), or a request (type 3) to a user, or for a join request (31) to the group's owner.
	 */
	private static Reply send(Store store, Request r, String cmMsg) {
		User me = store.session(r.param("ucode"));
		if (me == null) {
			return Reply.relogin();
		}
		long to = Long.parseLong(r.param("cm_obj_id", "-1"));
		int objType = r.intParam("cm_obj_type", 1);
		int msgType = r.intParam("cm_msg_type", 10);
		List<Long> receivers = new ArrayList<>();
		Group group = store.group(to);
		if (objType == 2 || objType == 3 && msgType == 31) {
			if (group == null) {
				return Reply.error(1, "群组不存在");
			}
			if (objType == 2 && !group.members.contains(me.uid)) {
				return Reply.error(1, "你不是该群成员");
			}
			if (objType == 2) {
				receivers.addAll(group.members);
				receivers.remove(Long.valueOf(me.uid));
			} else {
				receivers.add(group.uid);
			}
		} else if (store.user(to) == null) {
			return Reply.error(1, "用户不存在");
		} else if (Store.of(store.darker, to).contains(me.uid)) {
			return Reply.error(1, "对方已将你加入黑名单");
		} else {
			receivers.add(to);
		}
		Msg msg = store.newMsg(me.uid, to, objType, msgType, cmMsg);
		for (long receiver : receivers) {
			store.deliver(msg, receiver);
		}
		return Reply.ok(msg);
	}
}
