/*
 * The server stand-in's group endpoints: groups near the caller (paged, nearest first), the
 * caller's groups, one group, creating a group, leaving it, dissolving it, and its members, whom
 * the owner alone adds (accepting a join request) or removes.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.Group;
import com.beltevan.qingyu.server.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Answers the group endpoints from the in-memory Store. Each handler first resolves the caller
 * from the ucode session and replies relogin when none matches, then reads or changes store.groups
 * and each group's member set directly. Nearby paging sorts a copy by distance, putting groups
 * without a usable distance last and breaking ties by higher cg_id. Only the owner may dissolve a
 * group or change its members, and the owner cannot leave it. view adds the member count, an
 * in_group flag and the distance.
 */
class GroupsApi {
	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/near/group", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			List<Group> near = new ArrayList<>(store.groups);
			// Nearest first; groups whose distance is unknown last, newest first.
			boolean located = store.locations.containsKey(me.uid);
			near.sort(Comparator.comparingDouble((Group g) -> !located || g.cg_lat == 0 && g.cg_lng == 0
					? Double.MAX_VALUE : store.distance(me.uid, g.cg_lat, g.cg_lng)).thenComparing(g -> -g.cg_id));
			int page = Math.max(1, r.intParam("page", 1));
			int size = Math.max(1, r.intParam("pagesize", 10));
			JsonArray rows = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(near.size(), page * size); i++) {
				rows.add(view(store, near.get(i), me));
			}
			JsonObject data = new JsonObject();
			data.add("data", rows);
			data.add("paging", StubServer.GSON.toJsonTree(Map.of("page", page, "totalcount", near.size())));
			return Reply.ok(data);
		});
		server.on("api/chatgroup/my_group", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			JsonArray rows = new JsonArray();
			for (int i = store.groups.size() - 1; i >= 0; i--) {
				if (store.groups.get(i).members.contains(me.uid)) {
					rows.add(view(store, store.groups.get(i), me));
				}
			}
			return Reply.ok(rows);
		});
		server.on("api/chatgroup/groupinfo", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Group group = store.group(r.intParam("cg_id", -1));
			return group == null ? Reply.error(1, "群组不存在") : Reply.ok(view(store, group, me));
		});
		server.on("api/chatgroup/add", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			if (r.param("cg_name", "").trim().isEmpty()) {
				return Reply.error(1, "请填写群名");
			}
			Group group = new Group();
			group.uid = me.uid;
			group.cg_name = r.param("cg_name").trim();
			group.cg_head = r.param("cg_head", "");
			group.cg_introduction = r.param("cg_introduction", "");
			group.cg_address = r.param("cg_address", "");
			group.cg_lng = number(r.param("cg_lng"));
			group.cg_lat = number(r.param("cg_lat"));
			if (group.cg_lat != 0 || group.cg_lng != 0) {
				// The group is made where its owner stands.
				store.locations.put(me.uid, new double[] {group.cg_lat, group.cg_lng});
			}
			store.add(group);
			return Reply.ok(view(store, group, me));
		});
		server.on("api/chatgroup/delete", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Group group = store.group(r.intParam("cg_id", -1));
			if (group == null) {
				return Reply.error(1, "群组不存在");
			}
			if (group.uid != me.uid) {
				return Reply.error(1, "只有群主可以解散群");
			}
			store.groups.remove(group);
			return Reply.ok();
		});
		server.on("api/chatgroup/out_group", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Group group = store.group(r.intParam("cg_id", -1));
			if (group == null || !group.members.contains(me.uid)) {
				return Reply.error(1, "你不在这个群里");
			}
			if (group.uid == me.uid) {
				return Reply.error(1, "群主不能退群，可以解散群");
			}
			group.members.remove(me.uid);
			return Reply.ok();
		});
		server.on("api/chatgroup/groupofmember", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Group group = store.group(r.intParam("cg_id", -1));
			if (group == null) {
				return Reply.error(1, "群组不存在");
			}
			JsonArray rows = new JsonArray();
			for (long uid : group.members) {
				User member = store.user(uid);
				if (member != null) {
					JsonObject row = StubServer.GSON.toJsonTree(member).getAsJsonObject();
					double[] at = store.locations.get(uid);
					row.addProperty("distance", at == null ? 0 : store.distance(me.uid, at[0], at[1]));
					rows.add(row);
				}
			}
			return Reply.ok(rows);
		});
		server.on("api/chatgroup/addmember", r -> ownerChangesMember(store, r, true));
		server.on("api/chatgroup/deletemember", r -> ownerChangesMember(store, r, false));
	}

	/** The owner adds a user (accepting a join request) or removes a member. */
	private static Reply ownerChangesMember(Store store, StubServer.Request r, boolean add) {
		User me = store.session(r.param("ucode"));
		if (me == null) {
			return Reply.relogin();
		}
		Group group = store.group(r.intParam("cg_id", -1));
		if (group == null) {
			return Reply.error(1, "群组不存在");
		}
		if (group.uid != me.uid) {
			return Reply.error(1, "只有群主可以管理成员");
		}
		long uid = r.intParam("uid", -1);
		if (add) {
			if (store.user(uid) == null || group.members.contains(uid)) {
				return Reply.error(1, "该用户已在群里或不存在");
			}
			if (group.members.size() >= group.cg_max_count) {
				return Reply.error(1, "群已满");
			}
			group.members.add(uid);
			return Reply.ok();
		}
		if (uid == group.uid || !group.members.remove(uid)) {
			return Reply.error(1, "不能移除该用户");
		}
		return Reply.ok();
	}

	/** The group as the caller sees it: members count, whether the caller is in it, and how far. */
	static JsonObject view(Store store, Group group, User me) {
		JsonObject row = StubServer.GSON.toJsonTree(group).getAsJsonObject();
		row.addProperty("cg_mem_count", group.members.size());
		row.addProperty("in_group", group.members.contains(me.uid) ? 1 : 0);
		row.addProperty("distance", store.distance(me.uid, group.cg_lat, group.cg_lng));
		return row;
	}

	private static double number(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
