/*
 * The server stand-in's post feeds: circles (love) that users make, join and post in,
 * fate and looking posts with their comments, tong posts, and the shake (action/yaoyiyao) that
 * finds the users who shook in the same minute.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.FeedsApi.Comment;
import com.beltevan.qingyu.server.Store.Post;
import com.beltevan.qingyu.server.Store.User;
import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.StubServer.Request;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Serves four feeds (love, fate, looking, tong) kept as lists in store.feeds, which register
 * resets to empty ones. Each endpoint is registered through ContactsApi.signed with the calling
 * user. Posts and comments take ids from the same store.newPostId counter, and find scans the feed
 * for the id under idKey. views returns matching posts newest first unless a comparator is given,
 * and new comments are put at the front. Only the poster may delete a post or comment. A shake
 * records the caller's time in store.shakes and returns the others who shook within the last 60
 * seconds, nearest first.
 */
class PostsApi {
	/** How long a shake waits for others, in ms. */
	private static final long SHAKE_WINDOW = 60000;

	static void register(StubServer server) {
		Store store = server.store;
		for (String feed : new String[] {"love", "fate", "looking", "tong"}) {
			store.feeds.put(feed, new ArrayList<>());
		}

		// Circles: every circle, nearest first; the ones I made or joined.
		on(server, "api/love/near", (r, me) -> ContactsApi.page(r, views(store, "love", me, p -> true,
				Comparator.comparingDouble(p -> ContactsApi.distance(store, me, store.user(p.uid))))));
		on(server, "api/love/myjoin", (r, me) -> Reply.ok(views(store, "love", me, p -> p.members.contains(me.uid), null)));
		on(server, "api/love/add", (r, me) -> add(store, "love", r, me, "创建成功"));
		on(server, "api/love/info", (r, me) -> info(store, "love", r, me));
		on(server, "api/love/join", (r, me) -> {
			Post post = find(store, "love", r);
			if (post == null) {
				return Reply.error(1, "圈子不存在");
			}
			if (!post.members.add(me.uid)) {
				return Reply.error(1, "已加入该圈子");
			}
			return FeedsApi.ok("加入成功", new JsonObject());
		});
		on(server, "api/love/contentslist", (r, me) -> comments(store, "love", r));
		on(server, "api/love/addcontents", (r, me) -> addComment(store, "love", r, me));
		on(server, "api/love/delete", (r, me) -> delete(store, "love", r, me));
		on(server, "api/love/delete_contents", (r, me) -> deleteComment(store, "love", r, me));

		// Fate posts: filtered by the poster's sex (-1 all).
		on(server, "api/fate/lists", (r, me) -> {
			int sex = r.intParam("sex", -1);
			return ContactsApi.page(r, views(store, "fate", me, p -> sex == -1 || store.user(p.uid).sex == sex, null));
		});
		on(server, "api/fate/add", (r, me) -> add(store, "fate", r, me, "发布成功"));
		on(server, "api/fate/info", (r, me) -> info(store, "fate", r, me));
		on(server, "api/fate/contents", (r, me) -> comments(store, "fate", r));
		on(server, "api/fate/addcontents", (r, me) -> addComment(store, "fate", r, me));
		on(server, "api/fate/delete", (r, me) -> delete(store, "fate", r, me));
		on(server, "api/fate/delete_contents", (r, me) -> deleteComment(store, "fate", r, me));

		// Looking posts: one list per type (0, 1, 2), a page at a time, as a plain array.
		on(server, "api/looking/lists", (r, me) -> {
			int type = r.intParam("type", 0);
			return Reply.ok(FeedsApi.slice(r, views(store, "looking", me, p -> p.type == type, null)));
		});
		on(server, "api/looking/add", (r, me) -> add(store, "looking", r, me, "发布成功"));
		on(server, "api/looking/lookinfo", (r, me) -> info(store, "looking", r, me));
		on(server, "api/looking/contentslist", (r, me) -> comments(store, "looking", r));
		on(server, "api/looking/addcontents", (r, me) -> addComment(store, "looking", r, me));
		on(server, "api/looking/delete", (r, me) -> delete(store, "looking", r, me));
		on(server, "api/looking/delete_contents", (r, me) -> deleteComment(store, "looking", r, me));

		// Tong posts: by the poster's sex. The TL screens ask with 1 for men and 0 for women
		// (TLsFragment.SEX_NAN, SEX_NV), the other way round from a user's sex (0 men, 1 women).
		on(server, "api/tong/lists", (r, me) -> {
			int sex = 1 - r.intParam("sex", 1);
			return ContactsApi.page(r, views(store, "tong", me, p -> store.user(p.uid).sex == sex, null));
		});
		on(server, "api/tong/Add", (r, me) -> add(store, "tong", r, me, "发布成功"));
		on(server, "api/tong/delete", (r, me) -> delete(store, "tong", r, me));

		// The shake: the others who shook within the window, nearest first.
		on(server, "api/action/yaoyiyao", (r, me) -> {
			long now = System.currentTimeMillis();
			store.shakes.put(me.uid, now);
			List<User> shook = new ArrayList<>();
			for (User user : store.users) {
				if (user.uid != me.uid && now - store.shakes.getOrDefault(user.uid, 0L) < SHAKE_WINDOW) {
					shook.add(user);
				}
			}
			shook.sort(Comparator.comparingDouble(u -> ContactsApi.distance(store, me, u)));
			return Reply.ok(ContactsApi.profiles(store, me, shook));
		});
	}

	private static void on(StubServer server, String path, ContactsApi.Signed endpoint) {
		server.on(path, ContactsApi.signed(server.store, endpoint));
	}

	private static String idKey(String feed) {
		switch (feed) {
			case "love" :
				return "loveid";
			case "looking" :
				return "lookid";
			default :
				return feed + "id";
		}
	}

	private static Post find(Store store, String feed, Request r) {
		long id = Long.parseLong(r.param(idKey(feed), "0"));
		for (Post post : store.feeds.get(feed)) {
			if (post.id == id) {
				return post;
			}
		}
		return null;
	}

	/** The feed's posts that pass, as the app reads them: newest first, or in the given order. */
	private static List<JsonObject> views(Store store, String feed, User me, Predicate<Post> keep, Comparator<Post> order) {
		List<Post> posts = new ArrayList<>();
		for (Post post : store.feeds.get(feed)) {
			if (keep.test(post)) {
				posts.add(0, post);
			}
		}
		if (order != null) {
			posts.sort(order);
		}
		List<JsonObject> views = new ArrayList<>();
		for (Post post : posts) {
			views.add(view(store, feed, post, me));
		}
		return views;
	}

	private static JsonObject view(Store store, String feed, Post post, User me) {
		User poster = store.user(post.uid);
		JsonObject view = new JsonObject();
		view.addProperty(idKey(feed), post.id);
		view.addProperty("uid", post.uid);
		view.addProperty("head", poster.head);
		view.addProperty("name", poster.name);
		view.addProperty("sex", poster.sex);
		view.addProperty("birthday", poster.birthday);
		view.addProperty("sign", poster.sign);
		view.addProperty("title", post.title);
		view.addProperty("content", post.content);
		view.addProperty("type", post.type);
		view.addProperty("is_anonymity", post.is_anonymity);
		view.addProperty("time", post.time);
		view.addProperty("distance", ContactsApi.distance(store, me, poster));
		view.addProperty("members", post.members.size());
		view.addProperty("gradenumber", post.comments.size());
		view.addProperty("contentnumber", post.comments.size());
		view.add("img", StubServer.GSON.toJsonTree(post.img));
		return view;
	}

	private static Reply add(Store store, String feed, Request r, User me, String msg) {
		if (r.param("title", "").trim().isEmpty() || r.param("content", "").trim().isEmpty()) {
			return Reply.error(1, "标题和内容不能为空");
		}
		Post post = new Post();
		post.id = store.newPostId();
		post.uid = me.uid;
		post.title = r.param("title");
		post.content = r.param("content");
		post.type = r.intParam("type", 0);
		post.is_anonymity = r.intParam("is_anonymity", 0);
		post.img = FeedsApi.images(store, r);
		post.time = System.currentTimeMillis() / 1000;
		post.members.add(me.uid);
		store.feeds.get(feed).add(post);
		return FeedsApi.ok(msg, view(store, feed, post, me));
	}

	private static Reply info(Store store, String feed, Request r, User me) {
		Post post = find(store, feed, r);
		return post == null ? Reply.error(1, "内容不存在") : Reply.ok(view(store, feed, post, me));
	}

	private static Reply delete(Store store, String feed, Request r, User me) {
		Post post = find(store, feed, r);
		if (post == null || post.uid != me.uid) {
			return Reply.error(1, "只能删除自己发布的内容");
		}
		store.feeds.get(feed).remove(post);
		return Reply.ok(new JsonObject());
	}

	/** A post's comments, newest first, a page at a time. */
	private static Reply comments(Store store, String feed, Request r) {
		Post post = find(store, feed, r);
		if (post == null) {
			return Reply.error(1, "内容不存在");
		}
		List<JsonObject> views = new ArrayList<>();
		for (Comment comment : post.comments) {
			views.add(FeedsApi.comment(store, comment));
		}
		return ContactsApi.page(r, views);
	}

	private static Reply addComment(Store store, String feed, Request r, User me) {
		Post post = find(store, feed, r);
		if (post == null) {
			return Reply.error(1, "内容不存在");
		}
		if (feed.equals("love") && !post.members.contains(me.uid)) {
			return Reply.error(1, "加入圈子后才能发言");
		}
		Comment comment = new Comment();
		comment.contents = r.param("contents", "");
		comment.img = FeedsApi.images(store, r);
		if (comment.contents.trim().isEmpty() && comment.img.isEmpty()) {
			return Reply.error(1, "内容不能为空");
		}
		comment.contentsid = store.newPostId();
		comment.uid = me.uid;
		comment.time = System.currentTimeMillis() / 1000;
		post.comments.add(0, comment);
		return Reply.ok(FeedsApi.comment(store, comment));
	}

	private static Reply deleteComment(Store store, String feed, Request r, User me) {
		long id = Long.parseLong(r.param("contentsid", "0"));
		for (Post post : store.feeds.get(feed)) {
			for (Comment comment : post.comments) {
				if (comment.contentsid == id && comment.uid == me.uid) {
					post.comments.remove(comment);
					return Reply.ok(new JsonObject());
				}
			}
		}
		return Reply.error(1, "只能删除自己的评论");
	}
}
