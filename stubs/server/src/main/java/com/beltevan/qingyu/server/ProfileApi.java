/*
 * The server stand-in's endpoints for one's own profile, shop and albums: editing the profile and
 * the shop, adding and deleting photos in one's album and in one's shop's album (stored and served
 * back by path).
 */
package com.beltevan.qingyu.server;

import static com.beltevan.qingyu.server.ContactsApi.signed;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.Shop;
import com.beltevan.qingyu.server.Store.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ProfileApi {
	/** The profile fields that the user may change; the rest (uid, type, is_vip, …) are the server's. */
	private static final String[] EDITABLE = {"name", "head", "sex", "birthday", "sign", "lovelang", "interest",
			"emotional", "occupation", "professional", "offenwhere", "hometown", "industry"};

	/** The shop fields that its owner may change. */
	private static final String[] SHOP_EDITABLE = {"name", "head", "address", "phone", "telephone", "tel",
			"introduction", "preferential", "lovelang", "industryid", "classifyid", "licenseimage", "lat", "lng", "is_show"};

	private static long nextPhoto = 1;

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/useredit/edit", signed(store, (r, me) -> {
			for (String name : EDITABLE) {
				String value = r.param(name);
				if (value != null) {
					set(me, name, value);
				}
			}
			return Reply.ok(me);
		}));
		server.on("api/useredit/edit_merchants", signed(store, (r, me) -> {
			Shop shop = store.shops.get(me.uid);
			if (shop == null) {
				return Reply.error(1, "您还不是商家");
			}
			for (String name : SHOP_EDITABLE) {
				String value = r.param(name);
				if (value != null) {
					set(shop, name, value);
				}
			}
			return Reply.ok(ShopsApi.info(store, shop, store.locations.get(me.uid)));
		}));
		album(server, "", store.photos);
		album(server, "_merchants", store.shopPhotos);
	}

	/** A user's album shows to himself and his friends, and to others unless he turned that off (photo_prive 0). */
	static boolean albumShown(Store store, User user, User viewer) {
		return user.photo_prive != 0 || user.uid == viewer.uid || Store.of(store.friends, user.uid).contains(viewer.uid);
	}

	/** The hiding choice keeps a user out of people nearby: 1 from everyone nearby, 2 from strangers, 3 from all. */
	static boolean hiddenNearby(Store store, User user, User viewer) {
		return user.hide_type == 1 || user.hide_type == 3
				|| user.hide_type == 2 && !Store.of(store.friends, user.uid).contains(viewer.uid);
	}

	/** Sets a field of the object from its text form. */
	static void set(Object target, String name, String value) {
		try {
			Field field = target.getClass().getField(name);
			if (field.getType() == int.class) {
				field.setInt(target, Integer.parseInt(value));
			} else if (field.getType() == long.class) {
				field.setLong(target, Long.parseLong(value));
			} else {
				field.set(target, value);
			}
		} catch (NumberFormatException e) {
			// a number the app left out stays as it was
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** photo/lists, add and delete on one kind of album (the user's or his shop's), by suffix. */
	private static void album(StubServer server, String suffix, Map<Long, List<Map<String, String>>> albums) {
		Store store = server.store;
		if (!suffix.isEmpty()) {
			server.on("api/photo/lists" + suffix, signed(store, (r, me) ->
					Reply.ok(albums.getOrDefault((long) r.intParam("uid", -1), List.of()))));
		}
		server.on("api/photo/add" + suffix, signed(store, (r, me) -> {
			byte[] image = r.files.get("image");
			if (image == null || image.length == 0) {
				return Reply.error(1, "没有图片");
			}
			String path = "photo/" + me.uid + "/" + nextPhoto++ + ".jpg";
			store.files.put(path, image);
			Map<String, String> photo = new LinkedHashMap<>();
			photo.put("photo", path);
			photo.put("imagename", path);
			albums.computeIfAbsent(me.uid, k -> new ArrayList<>()).add(photo);
			return Reply.ok(photo);
		}));
		server.on("api/photo/delete" + suffix, signed(store, (r, me) -> {
			String path = r.param("photo", "");
			if (!albums.getOrDefault(me.uid, new ArrayList<>()).removeIf(p -> path.equals(p.get("photo")))) {
				return Reply.error(1, "照片不存在");
			}
			store.files.remove(path);
			return Reply.done("已删除");
		}));
	}
}
