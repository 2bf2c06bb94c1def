/*
 * The server stand-in's shop endpoints: shops near the user by industry, category, district, name
 * and sort; a shop's page; its reviews with their scores; applying as a shop; roaming around a
 * point on the map; and the VIP order that the app hands to the payment service.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.Store.Shop;
import com.beltevan.qingyu.server.Store.User;
import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.StubServer.Request;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ShopsApi {
	/** The shop type of a user whose application waits, and of one that is a shop. */
	static final int PENDING = 101;
	static final int SHOP = 110;

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/near/merchants", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			List<JsonObject> list = new ArrayList<>();
			for (Shop shop : store.shops.values()) {
				User owner = store.user(shop.uid);
				if (owner.type == SHOP && shop.industryid != null && shop.industryid.equals(r.param("industryid"))
						&& matches(r, "classifyid", shop.classifyid) && matches(r, "name", shop.name)
						&& matches(r, "provinceid", owner.provinceid) && matches(r, "cityid", owner.cityid)
						&& matches(r, "districtid", owner.districtid)) {
					list.add(info(store, shop, store.locations.get(me.uid)));
				}
			}
			String[] sort = r.param("sort", "").trim().split("&-&");
			if (sort.length == 2) {
				Comparator<JsonObject> order = Comparator.comparingDouble(
						o -> o.get(sort[0].equals("mark_time") ? "mark_time" : "distance").getAsDouble());
				list.sort(sort[1].equals("desc") ? order.reversed() : order);
			}
			return ContactsApi.page(r, list);
		});
		server.on("api/address/cityofdistrict", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			int city = r.intParam("cityid", me.cityid);
			List<Map<String, Object>> list = new ArrayList<>();
			AccountApi.DISTRICTS.forEach((id, d) -> {
				if ((int) d[0] == city) {
					list.add(Map.of("districtid", id, "districtname", d[1]));
				}
			});
			return Reply.ok(list);
		});
		server.on("api/userinfo/info_merchants", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			// Without a uid (the W tab asks so) it is the user's own shop.
			Shop shop = store.shops.get((long) r.intParam("uid", (int) me.uid));
			if (shop == null) {
				return Reply.error(1, "该商家不存在");
			}
			JsonObject info = info(store, shop, store.locations.get(me.uid));
			info.add("photos", StubServer.GSON.toJsonTree(store.shopPhotos.getOrDefault(shop.uid, List.of())));
			info.addProperty("mark", store.marks.getOrDefault(me.uid, Map.of()).get(shop.uid));
			info.addProperty("is_friend", Store.of(store.friends, me.uid).contains(shop.uid) ? "1" : "0");
			info.addProperty("is_darker", Store.of(store.darker, me.uid).contains(shop.uid) ? "1" : "0");
			info.addProperty("shieldmyfrend", Store.of(store.shieldmyfrend, me.uid).contains(shop.uid) ? 1 : 0);
			info.addProperty("quietly", Store.of(store.quietly, me.uid).contains(shop.uid) ? 1 : 0);
			return Reply.ok(info);
		});
		server.on("api/merchants/contentslist", r -> {
			if (store.session(r.param("ucode")) == null) {
				return Reply.relogin();
			}
			List<JsonObject> list = new ArrayList<>();
			for (Map<String, Object> review : store.reviews.getOrDefault((long) r.intParam("merchantsid", -1), List.of())) {
				list.add(StubServer.GSON.toJsonTree(review).getAsJsonObject());
			}
			return ContactsApi.page(r, list);
		});
		server.on("api/merchants/addcontents", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			long merchant = r.intParam("merchantsid", -1);
			int score = r.intParam("score", -1);
			if (!store.shops.containsKey(merchant)) {
				return Reply.error(1, "该商家不存在");
			} else if (r.param("contents", "").isEmpty() || score < 0 || score > 100) {
				return Reply.error(1, "请填写评论和评分");
			}
			Map<String, Object> review = new LinkedHashMap<>();
			review.put("contentsid", nextId++);
			review.put("uid", me.uid);
			review.put("name", me.name);
			review.put("head", me.head);
			review.put("contents", r.param("contents"));
			review.put("score", score);
			review.put("time", System.currentTimeMillis() / 1000);
			review.put("img", r.param("img", "").isEmpty() ? List.of() : List.of(r.param("img").split(",")));
			store.reviews.computeIfAbsent(merchant, k -> new ArrayList<>()).add(0, review);
			return Reply.done("评论成功");
		});
		server.on("api/merchants/appliymerchants", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			if (me.type == SHOP) {
				return Reply.error(1, "您已是入驻商家");
			} else if (r.param("name", "").isEmpty() || r.param("phone", "").isEmpty()) {
				return Reply.error(1, "请填写商家名称和电话");
			}
			Shop shop = StubServer.GSON.fromJson(StubServer.GSON.toJsonTree(r.params), Shop.class);
			shop.uid = me.uid;
			shop.certification = 0;
			shop.vip_time = 0;
			shop.mark_time = System.currentTimeMillis();
			store.shops.put(me.uid, shop);
			me.type = PENDING;
			Reply reply = Reply.ok(info(store, shop, store.locations.get(me.uid)));
			reply.body.getAsJsonObject("status").addProperty("msg", "申请已提交，请等待审核");
			return reply;
		});
		server.on("api/roam/merchants", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			double[] at = {coordinate(r, "lat"), coordinate(r, "lng")};
			List<JsonObject> list = new ArrayList<>();
			for (Shop shop : store.shops.values()) {
				if (store.user(shop.uid).type == SHOP && number(shop.lat) != null && number(shop.lng) != null) {
					list.add(info(store, shop, at));
				}
			}
			list.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
			return ContactsApi.page(r, list);
		});
		server.on("api/roam/crowd", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			List<JsonObject> list = new ArrayList<>();
			for (User user : store.users) {
				double[] place = store.locations.get(user.uid);
				if (user != me && place != null && user.type != SHOP) {
					JsonObject o = ContactsApi.profile(store, me, user);
					o.addProperty("distance", Math.round(Store.distance(coordinate(r, "lat"), coordinate(r, "lng"), place[0], place[1])));
					list.add(o);
				}
			}
			list.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
			return ContactsApi.page(r, list);
		});
		server.on("api/roam/find_one", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			double[] at = store.locations.get(me.uid);
			if (at == null) {
				return Reply.error(1, "还没有您的位置");
			}
			Object[] district = AccountApi.DISTRICTS.get(me.districtid);
			Map<String, Object> place = new LinkedHashMap<>();
			place.put("lat", at[0]);
			place.put("lng", at[1]);
			place.put("districtname", district == null ? "" : district[1]);
			return Reply.ok(place);
		});
		KeyPair key = newKey();
		server.on("api/pay/doalpiay", r -> {
			User me = store.session(r.param("ucode"));
			if (me == null) {
				return Reply.relogin();
			}
			int month = r.intParam("month", 12);
			if (month != 1 && month != 6 && month != 12) {
				return Reply.error(1, "没有这种会员");
			}
			Map<String, String> order = new LinkedHashMap<>();
			order.put("partner", PARTNER);
			order.put("seller_id", PARTNER);
			order.put("out_trade_no", "VIP" + me.uid + "T" + nextId++);
			order.put("subject", "轻语会员" + month + "个月");
			order.put("body", "轻语会员" + month + "个月");
			order.put("total_fee", String.format("%d.00", month == 1 ? 10 : month == 6 ? 50 : 90));
			order.put("notify_url", "http://app-server.example/api/pay/notify");
			order.put("service", "mobile.securitypay.pay");
			order.put("payment_type", "1");
			order.put("_input_charset", "utf-8");
			order.put("it_b_pay", "30m");
			StringBuilder signed = new StringBuilder();
			order.forEach((k, v) -> signed.append(signed.length() == 0 ? "" : "&").append(k).append("=\"").append(v).append('"'));
			order.put("sign", sign(key, signed.toString()));
			return Reply.ok(order);
		});
	}

	private static long nextId = 1;
	/** The account that the orders are paid to. */
	private static final String PARTNER = "2088000000000000";

	/** A shop as the app reads it, with its owner's VIP, its score and its distance from a place, if known. */
	static JsonObject info(Store store, Shop shop, double[] from) {
		JsonObject o = StubServer.GSON.toJsonTree(shop).getAsJsonObject();
		o.addProperty("is_vip", store.user(shop.uid).is_vip);
		List<Map<String, Object>> reviews = store.reviews.getOrDefault(shop.uid, List.of());
		o.addProperty("score", (int) reviews.stream().mapToInt(v -> (int) v.get("score")).average().orElse(0));
		Double lat = number(shop.lat);
		Double lng = number(shop.lng);
		o.addProperty("distance", from == null || lat == null || lng == null ? 0 : Math.round(Store.distance(from[0], from[1], lat, lng)));
		return o;
	}

	/** No filter, or the shop's value is the one asked for (a name only needs to contain it). */
	private static boolean matches(Request r, String param, Object value) {
		String wanted = r.param(param, "");
		return wanted.isEmpty() || (param.equals("name") ? String.valueOf(value).contains(wanted) : wanted.equals(String.valueOf(value)));
	}

	private static double coordinate(Request r, String name) {
		Double value = number(r.param(name));
		return value == null ? 0 : value;
	}

	private static Double number(String text) {
		try {
			return Double.valueOf(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static KeyPair newKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The order's RSA signature, as the payment service checks it against the seller's key. */
	private static String sign(KeyPair key, String text) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key.getPrivate());
			signature.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
