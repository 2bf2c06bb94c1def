/*
 * The server stand-in's feeds, part one: uploads (served back by their path, which the app
 * prefixes with its server's URL), the square's topics with their comments, and the friend circle.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeedsApi {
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
	}
}
