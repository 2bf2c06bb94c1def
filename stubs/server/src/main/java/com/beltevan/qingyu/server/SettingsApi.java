/*
 * The server stand-in's settings and app endpoints: hiding, album privacy, the newest app version
 * and its download, feedback, and the app's rating (scores summed and counted).
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps hiding, album privacy, feedback and ratings in the in-memory Store. The score reply gives
 * only the summed score and the number of ratings, and the version reply points at DOWNLOAD_PATH
 * on a fixed host.
 */
class SettingsApi {
	/** Where the newest app's package is served; publishing a version puts its bytes there. */
	static final String DOWNLOAD_PATH = "api/action/down";

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/userhide/hide", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			int hideType = r.intParam("hide_type", -1);
			if (hideType < 0 || hideType > 3) {
				return Reply.error(1, "隐身类型错误");
			}
			me.hide_type = hideType;
			return Reply.done("隐身设置成功");
		});
		server.on("api/useredit/photo_prive", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			int photoPrive = r.intParam("hide_type", -1);
			if (photoPrive != 0 && photoPrive != 1) {
				return Reply.error(1, "相册设置错误");
			}
			me.photo_prive = photoPrive;
			return Reply.done("相册设置成功");
		});
		server.on("api/action/appversion", r -> {
			Map<String, Object> version = new LinkedHashMap<>();
			version.put("number", store.appVersion);
			version.put("s_addr", "http://downloads.example/" + DOWNLOAD_PATH);
			return Reply.ok(version);
		});
		server.on("api/action/systemreturn", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			String content = r.param("content", "").trim();
			if (content.isEmpty() || content.length() > 160) {
				return Reply.error(1, "反馈内容为1到160个字");
			}
			store.feedback.add(Map.of("uid", me.uid, "content", content));
			return Reply.done("反馈成功");
		});
		server.on("api/software/score", r -> {
			if (store.session(r.param("ucode")) == null) {
				return Reply.relogin();
			}
			int sum = 0;
			for (Map<String, Object> rating : store.ratings) {
				sum += (Integer) rating.get("score");
			}
			return Reply.ok(Map.of("score", sum, "number", store.ratings.size()));
		});
		server.on("api/software/contents", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			int score = r.intParam("score", -1);
			String contents = r.param("contents", "").trim();
			if (score < 0 || score > 100 || contents.isEmpty()) {
				return Reply.error(1, "请填写评分和评论");
			}
			store.ratings.add(Map.of("uid", me.uid, "score", score, "contents", contents));
			return Reply.done("评分成功");
		});
	}
}
