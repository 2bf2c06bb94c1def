/*
 * The server stand-in's contacts endpoints: profiles and albums, friends, blacklists, remarks,
 * the profile's switches, reports, visitors, people nearby and phone numbers. A shop is a user,
 * so the endpoints that take a uid serve a shop's uid as well.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Endpoint;
import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.StubServer.Request;
import com.beltevan.qingyu.server.Store.User;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ContactsApi {
	/** An endpoint for a signed-in user. */
	interface Signed {
		Reply handle(Request request, User me);
	}

	static Endpoint signed(Store store, Signed endpoint) {
		return r -> {
			User me = store.session(r.param("ucode"));
			return me == null ? Reply.relogin() : endpoint.handle(r, me);
		};
	}

	/** A user as the viewer sees him: his profile, region names, distance, and the viewer's relations to him. */
	static JsonObject profile(Store store, User viewer, User user) {
		JsonObject json = StubServer.GSON.toJsonTree(user).getAsJsonObject();
		json.addProperty("provincename", AccountApi.PROVINCES.get(user.provinceid));
		Object[] city = AccountApi.CITIES.get(user.cityid);
		json.addProperty("cityname", city == null ? null : (String) city[1]);
		Object[] district = AccountApi.DISTRICTS.get(user.districtid);
		json.addProperty("districtname", district == null ? null : (String) district[1]);
		json.addProperty("distance", distance(store, viewer, user));
		json.addProperty("mark", store.marks.getOrDefault(viewer.uid, Collections.emptyMap()).get(user.uid));
		json.addProperty("is_friend", Store.of(store.friends, viewer.uid).contains(user.uid) ? 1 : 0);
		json.addProperty("is_darker", Store.of(store.darker, viewer.uid).contains(user.uid) ? 1 : 0);
		json.addProperty("noseefriend", Store.of(store.noseefriend, viewer.uid).contains(user.uid) ? 1 : 0);
		json.addProperty("shieldmyfrend", Store.of(store.shieldmyfrend, viewer.uid).contains(user.uid) ? 1 : 0);
		json.addProperty("quietly", Store.of(store.quietly, viewer.uid).contains(user.uid) ? 1 : 0);
		return json;
	}

	/** Metres between where two users were last seen, 0 when either is unknown. */
	static double distance(Store store, User a, User b) {
		double[] place = store.locations.get(b.uid);
		return place == null ? 0 : Math.round(store.distance(a.uid, place[0], place[1]));
	}

	static List<JsonObject> profiles(Store store, User viewer, List<User> users) {
		List<JsonObject> list = new ArrayList<>();
		for (User user : users) {
			list.add(profile(store, viewer, user));
		}
		return list;
	}

	/** One page of a list, as the app's paged lists read it: {data, paging {page, totalcount}}. */
	static Reply page(Request r, List<?> all) {
		int page = Math.max(1, r.intParam("page", 1));
		int size = Math.max(1, r.intParam("pagesize", 10));
		int from = Math.min(all.size(), (page - 1) * size);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("data", all.subList(from, Math.min(all.size(), from + size)));
		data.put("paging", Map.of("page", page, "totalcount", all.size()));
		return Reply.ok(data);
	}

	/** The user that a uid parameter names, or null. */
	private static User other(Store store, Request r, String name) {
		try {
			return store.user(Long.parseLong(r.param(name)));
		} catch (Exception e) {
			return null;
		}
	}

	private static Reply noSuchUser() {
		return Reply.error(1, "用户不存在");
	}

	/** Puts the named user in or out of one of the viewer's sets. */
	private static Endpoint toggle(Store store, String name, Map<Long, Set<Long>> map, boolean in, String msg) {
		return signed(store, (r, me) -> {
			User user = other(store, r, name);
			if (user == null) {
				return noSuchUser();
			}
			if (in) {
				Store.of(map, me.uid).add(user.uid);
			} else {
				Store.of(map, me.uid).remove(user.uid);
			}
			return Reply.done(msg);
		});
	}

	private static List<User> users(Store store, Set<Long> uids) {
		List<User> list = new ArrayList<>();
		for (long uid : uids) {
			User user = store.user(uid);
			if (user != null) {
				list.add(user);
			}
		}
		return list;
	}

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/userinfo/info", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			if (user == null) {
				return noSuchUser();
			}
			if (user.uid != me.uid) {
				List<Long> visitors = store.visitors.computeIfAbsent(user.uid, k -> new ArrayList<>());
				visitors.remove(me.uid);
				visitors.add(0, me.uid);
			}
			return Reply.ok(profile(store, me, user));
		}));
		server.on("api/photo/lists", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			if (user == null) {
				return noSuchUser();
			}
			return Reply.ok(ProfileApi.albumShown(store, user, me) ? store.photos.getOrDefault(user.uid, List.of()) : List.of());
		}));
		server.on("api/chatfriends/lists", signed(store, (r, me) -> {
			String name = r.param("name", "");
			List<User> list = new ArrayList<>();
			for (User friend : users(store, Store.of(store.friends, me.uid))) {
				if (!Store.of(store.darker, me.uid).contains(friend.uid) && friend.name.contains(name)) {
					list.add(friend);
				}
			}
			return Reply.ok(profiles(store, me, list));
		}));
		server.on("api/chatfriends/delete", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			if (user == null || !Store.of(store.friends, me.uid).remove(user.uid)) {
				return Reply.error(1, "不是好友");
			}
			Store.of(store.friends, user.uid).remove(me.uid);
			return Reply.done("已删除好友");
		}));
		server.on("api/chatfriends/befriends", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			if (user == null || user.uid == me.uid) {
				return noSuchUser();
			}
			Store.of(store.friends, me.uid).add(user.uid);
			Store.of(store.friends, user.uid).add(me.uid);
			return Reply.done("已添加好友");
		}));
		server.on("api/chatfriends/find", signed(store, (r, me) -> {
			String account = r.param("account", "");
			List<User> found = new ArrayList<>();
			for (User user : store.users) {
				if (user.uid != me.uid && (account.isEmpty() || account.equals(user.phone)
						|| account.equalsIgnoreCase(user.email) || String.valueOf(user.uid).equals(account)
						|| (user.name != null && user.name.contains(account)))) {
					found.add(user);
				}
			}
			return page(r, profiles(store, me, found));
		}));
		server.on("api/darker/add", toggle(store, "darkerid", store.darker, true, "已加入黑名单"));
		server.on("api/darker/delete", toggle(store, "darkerid", store.darker, false, "已移出黑名单"));
		server.on("api/darker/lists", signed(store, (r, me) ->
				Reply.ok(profiles(store, me, users(store, Store.of(store.darker, me.uid))))));
		server.on("api/friendstatus/status", signed(store, (r, me) -> friendstatus(store, r, me, true)));
		server.on("api/friendstatus/delete", signed(store, (r, me) -> friendstatus(store, r, me, false)));
		server.on("api/chatsee/status", signed(store, (r, me) -> {
			boolean quiet = r.intParam("status", 0) == 1;
			return toggle(store, "uid", store.quietly, quiet, quiet ? "已设为安静" : "已恢复正常").handle(r);
		}));
		server.on("api/friendsmark/mark", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			if (user == null) {
				return noSuchUser();
			}
			String mark = r.param("mark", "");
			Map<Long, String> marks = store.marks.computeIfAbsent(me.uid, k -> new java.util.HashMap<>());
			if (mark.isEmpty()) {
				marks.remove(user.uid);
			} else {
				marks.put(user.uid, mark);
			}
			return Reply.done("备注已保存");
		}));
		server.on("api/report/somebody", signed(store, (r, me) -> {
			User user = other(store, r, "uid");
			return user == null ? noSuchUser() : report(store, me, user.uid, null, r.param("contents", ""));
		}));
		// A topic's report: uid is the reporter's own, as the app sends it (HttpMethodUtil sends no ucode).
		server.on("api/uidreport/report", r -> {
			User me = store.user(r.intParam("uid", -1));
			return me == null ? noSuchUser() : report(store, me, -1, r.param("topic_id", ""), r.param("content", ""));
		});
		server.on("api/uservist/lists", signed(store, (r, me) ->
				page(r, profiles(store, me, users(store, new java.util.LinkedHashSet<>(
						store.visitors.getOrDefault(me.uid, List.of())))))));
		server.on("api/near/crowd", signed(store, (r, me) -> {
			String sex = r.param("sex", "");
			List<User> near = new ArrayList<>();
			for (User user : store.users) {
				if (user.uid != me.uid && store.locations.containsKey(user.uid) && user.type != 110
						&& (sex.isEmpty() || sex.equals(String.valueOf(user.sex)))
						&& !Store.of(store.darker, me.uid).contains(user.uid) && !ProfileApi.hiddenNearby(store, user, me)) {
					near.add(user);
				}
			}
			near.sort(Comparator.comparingDouble(user -> distance(store, me, user)));
			return page(r, profiles(store, me, near));
		}));
		server.on("api/checkphone/check", signed(store, (r, me) -> {
			List<User> found = new ArrayList<>();
			for (String phone : r.param("phone", "").split(",")) {
				String digits = phone.replaceAll("[^0-9]", "");
				if (digits.startsWith("86") && digits.length() == 13) {
					digits = digits.substring(2);
				}
				User user = store.userBy("phone", digits);
				if (user != null && user.uid != me.uid && !found.contains(user)) {
					found.add(user);
				}
			}
			return Reply.ok(profiles(store, me, found));
		}));
	}

	/** Type 1: the viewer doesn't see the user's feeds; type 2: the viewer keeps his own from the user. */
	private static Reply friendstatus(Store store, Request r, User me, boolean on) {
		int type = r.intParam("type", 0);
		if (type != 1 && type != 2) {
			return Reply.error(1, "类型错误");
		}
		return toggle(store, "uid", type == 1 ? store.noseefriend : store.shieldmyfrend, on,
				on ? "已设置" : "已取消").handle(r);
	}

	private static Reply report(Store store, User me, long uid, String topicId, String contents) {
		if (contents.isEmpty()) {
			return Reply.error(1, "请填写举报内容");
		}
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("from", me.uid);
		report.put("uid", uid);
		report.put("topic_id", topicId);
		report.put("contents", contents);
		store.reports.add(report);
		return Reply.done("举报成功");
	}
}
