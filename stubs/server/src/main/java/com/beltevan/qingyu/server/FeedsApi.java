/*
 * The server stand-in's feeds: uploads (served back by their path, which the app
 * prefixes with its server's URL), the square's topics with their comments, and the friend circle.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.StubServer.Request;
import com.beltevan.qingyu.server.Store.User;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedsApi {
	/** A topic of the square. Its author's name and head, and its comment count, are added as it is read. */
	public static class Topic {
		public long topicid;
		public long uid;
		public String title;
		public String content;
		/** "1" when posted anonymously: the readers get no name or head. */
		public String is_anonymity = "0";
		/** Seconds. */
		public long time;
		/** The uploads' paths. */
		public List<String> img = new ArrayList<>();
		/** The newest first. */
		public final transient List<Comment> comments = new ArrayList<>();
	}

	/** A comment under a topic. */
	public static class Comment {
		public long contentsid;
		public long uid;
		public String contents;
		public long time;
		public List<String> img = new ArrayList<>();
	}

	/** A post of the friend circle. Its author's name and head are added as it is read. */
	public static class Circle {
		public long circleid;
		public long c_uid;
		public String content;
		/** Seconds. */
		public long c_time;
		/** The uploads' paths. */
		public List<String> imgs = new ArrayList<>();
		/** The replies under it, the oldest first. */
		public final transient List<Comment> replies = new ArrayList<>();
	}

	private static long nextId = 1;

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/file/uploadimg", r -> {
			if (store.session(r.param("ucode")) == null) {
				return Reply.relogin();
			}
			byte[] image = r.files.get("image");
			if (image == null || image.length == 0) {
				return Reply.error(1, "没有图片");
			}
			String path = "upload/" + nextId++ + ".jpg";
			store.files.put(path, image);
			Map<String, Object> img = new LinkedHashMap<>();
			img.put("imagename", path);
			img.put("url", path);
			return Reply.ok(img);
		});

		server.on("api/friendcircle/lists", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			// One user's posts, or those of the reader and his friends; the newest first.
			List<JsonObject> list = new ArrayList<>();
			for (int i = store.circles.size() - 1; i >= 0; i--) {
				Circle circle = store.circles.get(i);
				if (r.param("uid") != null ? r.param("uid").equals(String.valueOf(circle.c_uid))
						: circle.c_uid == me.uid || Store.of(store.friends, me.uid).contains(circle.c_uid)) {
					list.add(circle(store, circle));
				}
			}
			return ContactsApi.page(r, list);
		});
		server.on("api/friendcircle/add", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Circle circle = new Circle();
			circle.content = r.param("content", "").trim();
			if (circle.content.isEmpty()) {
				return Reply.error(1, "内容不能为空");
			}
			circle.circleid = nextId++;
			circle.c_uid = me.uid;
			circle.c_time = System.currentTimeMillis() / 1000;
			circle.imgs = images(store, r);
			store.circles.add(circle);
			return ok("发表成功", circle(store, circle));
		});
		server.on("api/friendcircle/addcontents", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Circle circle = circle(store, r);
			Comment reply = new Comment();
			reply.contents = r.param("contents", "").trim();
			if (circle == null || reply.contents.isEmpty()) {
				return Reply.error(1, circle == null ? "动态不存在" : "回复不能为空");
			}
			reply.contentsid = nextId++;
			reply.uid = me.uid;
			reply.time = System.currentTimeMillis() / 1000;
			circle.replies.add(reply);
			return ok("回复成功", reply(store, reply));
		});
		server.on("api/friendcircle/delete", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Circle circle = circle(store, r);
			if (circle == null || circle.c_uid != me.uid) {
				return Reply.error(1, "只能删除自己的动态");
			}
			store.circles.remove(circle);
			return Reply.ok(new JsonObject());
		});

		server.on("api/topic/lists", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			String word = r.param("select", "");
			List<Topic> found = new ArrayList<>();
			for (Topic topic : store.topics) {
				if (topic.title.contains(word) || topic.content.contains(word)) {
					found.add(topic);
				}
			}
			Comparator<Topic> newest = Comparator.comparingLong(t -> -t.time);
			if ("gradenumber".equals(r.param("filter"))) {
				found.sort(Comparator.<Topic>comparingInt(t -> -t.comments.size()).thenComparing(newest));
			} else if ("near".equals(r.param("filter"))) {
				// Nearest first; those whose distance is unknown last, newest first.
				found.sort(Comparator.<Topic>comparingDouble(t -> {
					double d = distance(store, me, t);
					return d == 0 ? Double.MAX_VALUE : d;
				}).thenComparing(newest));
			} else {
				found.sort(newest);
			}
			List<JsonObject> list = new ArrayList<>();
			for (Topic topic : found) {
				list.add(topic(store, me, topic));
			}
			return ContactsApi.page(r, list);
		});
		server.on("api/topic/add", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Topic topic = new Topic();
			topic.title = r.param("title", "").trim();
			topic.content = r.param("content", "").trim();
			if (topic.title.isEmpty() || topic.content.isEmpty()) {
				return Reply.error(1, "标题和内容不能为空");
			}
			topic.topicid = nextId++;
			topic.uid = me.uid;
			topic.is_anonymity = "1".equals(r.param("type")) ? "1" : "0";
			topic.time = System.currentTimeMillis() / 1000;
			topic.img = images(store, r);
			store.topics.add(topic);
			return ok("发表成功", topic(store, me, topic));
		});
		server.on("api/topic/topicinfo", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Topic topic = topic(store, r);
			return topic == null ? Reply.error(1, "话题不存在") : Reply.ok(topic(store, me, topic));
		});
		server.on("api/topic/delete", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Topic topic = topic(store, r);
			if (topic == null || topic.uid != me.uid) {
				return Reply.error(1, "只能删除自己的话题");
			}
			store.topics.remove(topic);
			return Reply.ok(new JsonObject());
		});
		server.on("api/topic/contentslist", r -> {
			if (store.session(r.param("ucode")) == null) {
				return Reply.relogin();
			}
			Topic topic = topic(store, r);
			if (topic == null) {
				return Reply.error(1, "话题不存在");
			}
			List<JsonObject> list = new ArrayList<>();
			for (Comment comment : slice(r, topic.comments)) {
				list.add(comment(store, comment));
			}
			return Reply.ok(list);
		});
		server.on("api/topic/addcontents", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			Topic topic = topic(store, r);
			if (topic == null) {
				return Reply.error(1, "话题不存在");
			}
			Comment comment = new Comment();
			comment.contents = r.param("contents", "");
			comment.img = images(store, r);
			if (comment.contents.trim().isEmpty() && comment.img.isEmpty()) {
				return Reply.error(1, "评论不能为空");
			}
			comment.contentsid = nextId++;
			comment.uid = me.uid;
			comment.time = System.currentTimeMillis() / 1000;
			topic.comments.add(0, comment);
			return Reply.ok(comment(store, comment));
		});
		server.on("api/topic/delete_contents", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			for (Topic topic : store.topics) {
				if (topic.comments.removeIf(c -> String.valueOf(c.contentsid).equals(r.param("contentsid"))
						&& c.uid == me.uid)) {
					return Reply.ok(new JsonObject());
				}
			}
			return Reply.error(1, "只能删除自己的评论");
		});
	}

	/** The topic that the topicid parameter names, or null. */
	private static Topic topic(Store store, Request r) {
		for (Topic topic : store.topics) {
			if (String.valueOf(topic.topicid).equals(r.param("topicid"))) {
				return topic;
			}
		}
		return null;
	}

	/**
	 * A topic as the reader gets it: with its author's name and head (unless anonymous), its
	 * comment count, and the metres between them.
	 */
	private static JsonObject topic(Store store, User reader, Topic topic) {
		JsonObject json = StubServer.GSON.toJsonTree(topic).getAsJsonObject();
		User author = store.user(topic.uid);
		if (author != null && !"1".equals(topic.is_anonymity)) {
			json.addProperty("currname", author.name);
			json.addProperty("head", author.head);
		}
		json.addProperty("gradenumber", topic.comments.size());
		json.addProperty("distance", distance(store, reader, topic));
		return json;
	}

	private static double distance(Store store, User reader, Topic topic) {
		User author = store.user(topic.uid);
		return author == null ? 0 : ContactsApi.distance(store, reader, author);
	}

	static JsonObject comment(Store store, Comment comment) {
		JsonObject json = StubServer.GSON.toJsonTree(comment).getAsJsonObject();
		User author = store.user(comment.uid);
		if (author != null) {
			json.addProperty("currname", author.name);
			json.addProperty("head", author.head);
		}
		return json;
	}

	/** The post that the circleid parameter names, or null. */
	private static Circle circle(Store store, Request r) {
		for (Circle circle : store.circles) {
			if (String.valueOf(circle.circleid).equals(r.param("circleid"))) {
				return circle;
			}
		}
		return null;
	}

	/** A post as the app reads it: with its author's name and head, and the replies under it. */
	private static JsonObject circle(Store store, Circle circle) {
		JsonObject json = StubServer.GSON.toJsonTree(circle).getAsJsonObject();
		User author = store.user(circle.c_uid);
		if (author != null) {
			json.addProperty("c_name", author.name);
			json.addProperty("c_head", author.head);
		}
		List<JsonObject> replies = new ArrayList<>();
		for (Comment reply : circle.replies) {
			replies.add(reply(store, reply));
		}
		json.add("con_list", StubServer.GSON.toJsonTree(replies));
		return json;
	}

	/** A reply under a post: its author's name as con_name. */
	private static JsonObject reply(Store store, Comment reply) {
		JsonObject json = StubServer.GSON.toJsonTree(reply).getAsJsonObject();
		json.remove("img");
		User author = store.user(reply.uid);
		json.addProperty("con_name", author == null ? "" : author.name);
		return json;
	}

	/** The uploads that the img parameter names (their paths, comma-joined). */
	static List<String> images(Store store, Request r) {
		List<String> img = new ArrayList<>();
		for (String path : r.param("img", "").split(",")) {
			if (store.files.containsKey(path.trim())) {
				img.add(path.trim());
			}
		}
		return img;
	}

	/** The page of the list that the page (from 1) and pagesize parameters ask for. */
	static <T> List<T> slice(Request r, List<T> all) {
		int size = Math.max(1, r.intParam("pagesize", 10));
		int from = Math.min(all.size(), (Math.max(1, r.intParam("page", 1)) - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** A success whose message the app shows. */
	static Reply ok(String msg, Object data) {
		Reply reply = Reply.ok(data);
		reply.body.getAsJsonObject("status").addProperty("msg", msg);
		return reply;
	}
}
