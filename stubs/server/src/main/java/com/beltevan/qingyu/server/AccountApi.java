/*
 * The server stand-in's account endpoints: register with a code, log in by password or QQ,
 * reset the password by a mailed code, log out, and the regions of the address picker.
 */
package com.beltevan.qingyu.server;

import com.beltevan.qingyu.server.StubServer.Reply;
import com.beltevan.qingyu.server.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AccountApi {
	/** Regions: province id to name, city id to {province id, name}, district to {city, name}. */
	static final Map<Integer, String> PROVINCES = new LinkedHashMap<>();
	static final Map<Integer, Object[]> CITIES = new LinkedHashMap<>();
	static final Map<Integer, Object[]> DISTRICTS = new LinkedHashMap<>();

	static {
		PROVINCES.put(1, "北京市");
		PROVINCES.put(2, "广东省");
		CITIES.put(101, new Object[] {1, "北京市"});
		CITIES.put(201, new Object[] {2, "广州市"});
		CITIES.put(202, new Object[] {2, "深圳市"});
		DISTRICTS.put(10101, new Object[] {101, "东城区"});
		DISTRICTS.put(10102, new Object[] {101, "海淀区"});
		DISTRICTS.put(20101, new Object[] {201, "天河区"});
		DISTRICTS.put(20201, new Object[] {202, "南山区"});
	}

	static void register(StubServer server) {
		Store store = server.store;
		server.on("api/user/regist", r -> {
			String phone = r.param("phone", "");
			if (store.userBy("phone", phone) != null) {
				return Reply.error(1, "该手机号已注册");
			}
			User user = new User();
			user.phone = phone;
			user.email = r.param("email");
			user.password = r.param("password");
			user.name = phone;
			user.sex = r.intParam("sex", 0);
			user.birthday = r.param("birthday");
			user.provinceid = r.intParam("provinceid", -1);
			user.cityid = r.intParam("cityid", -1);
			user.districtid = r.intParam("districtid", -1);
			store.pending.put(phone, user);
			return Reply.ok();
		});
		server.on("api/user/getregistcode", r -> {
			if (!store.pending.containsKey(r.param("phone", ""))) {
				return Reply.error(1, "请先填写注册信息");
			}
			return Reply.ok(Map.of("code", store.sendCode(r.param("phone"))));
		});
		server.on("api/user/verifyregist", r -> {
			String phone = r.param("phone", "");
			User user = store.pending.get(phone);
			if (user == null || !r.param("code", "").equals(store.codes.get(phone))) {
				return Reply.error(1, "验证码错误");
			}
			store.pending.remove(phone);
			store.codes.remove(phone);
			return Reply.ok(Map.of("uid", store.add(user).uid));
		});
		server.on("api/user/login", r -> {
			String account = r.param("account", "");
			User user = store.userBy(account.contains("@") ? "email" : "phone", account);
			if (user == null || user.password == null || !user.password.equals(r.param("password"))) {
				return Reply.error(1, "账号或密码错误");
			}
			return loggedIn(store, user);
		});
		server.on("api/user/qqlogin", r -> {
			String openid = r.param("qqopenid", "");
			if (openid.isEmpty()) {
				return Reply.error(1, "QQ登录失败");
			}
			User user = store.userBy("qqopenid", openid);
			if (user == null) {
				user = new User();
				user.qqopenid = openid;
				user.name = "QQ" + openid.substring(0, Math.min(6, openid.length()));
				store.add(user);
			}
			return loggedIn(store, user);
		});
		server.on("api/user/resetpassCode", r -> {
			User user = store.userBy("email", r.param("email", ""));
			if (user == null) {
				return Reply.error(1, "该邮箱未注册");
			}
			return Reply.ok(Map.of("code", store.sendCode(user.email)));
		});
		server.on("api/user/resetpassword", r -> {
			User user = store.userBy("email", r.param("email", ""));
			if (user == null || !r.param("code", "").equals(store.codes.get(user.email))) {
				return Reply.error(1, "验证码错误");
			}
			store.codes.remove(user.email);
			user.password = r.param("password");
			return Reply.ok();
		});
		server.on("api/action/logout", r -> {
			store.sessions.remove(r.param("ucode", ""));
			return Reply.ok();
		});
		server.on("api/address/current", r -> {
			List<Map<String, Object>> list = new ArrayList<>();
			if (r.param("cityid") != null) {
				DISTRICTS.forEach((id, d) -> {
					if (String.valueOf(d[0]).equals(r.param("cityid"))) {
						list.add(Map.of("districtid", id, "districtname", d[1]));
					}
				});
			} else if (r.param("provinceid") != null) {
				CITIES.forEach((id, c) -> {
					if (String.valueOf(c[0]).equals(r.param("provinceid"))) {
						list.add(Map.of("cityid", id, "cityname", c[1]));
					}
				});
			} else {
				PROVINCES.forEach((id, name) -> list.add(Map.of("provinceid", id, "provincename", name)));
			}
			return Reply.ok(list);
		});
	}

	private static Reply loggedIn(Store store, User user) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("userinfo", user);
		data.put("ucode", store.newSession(user));
		return Reply.ok(data);
	}
}
