/*
 * The server stand-in's data, kept in memory for its run.
 */
package com.beltevan.qingyu.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
	/** A user as the app's userinfo reads it; password and qqopenid never leave the server. */
	public static class User {
		public long uid;
		public String name;
		public String head;
		public String phone;
		public String email;
		public transient String password;
		public transient String qqopenid;
		public int sex;
		public String birthday;
		public int type = 100;
		public int is_vip;
		public int provinceid;
		public int cityid;
		public int districtid;
		public String sign;
		public String lovelang;
	}

	private final SecureRandom random = new SecureRandom();
	private long nextUid = 1000;
	public final List<User> users = new ArrayList<>();
	/** Registrations waiting for their code, by phone. */
	public final Map<String, User> pending = new HashMap<>();
	/** Codes sent by SMS or mail, by phone or email. */
	public final Map<String, String> codes = new HashMap<>();
	/** ucode to uid. */
	public final Map<String, Long> sessions = new HashMap<>();
	/** Each user's friends. */
	public final Map<Long, Set<Long>> friends = new HashMap<>();
	/** Chat messages waiting for their receiver's next poll, by receiver. */
	public final Map<Long, List<Map<String, Object>>> inbox = new HashMap<>();
	/** The advertisement shown at each place of the app (its uname), if any. */
	public final Map<String, Map<String, Object>> ads = new HashMap<>();
	/** Uploaded files by path. */
	public final Map<String, byte[]> files = new HashMap<>();

	public User userBy(String key, String value) {
		for (User user : users) {
			if (value != null && (key.equals("phone") ? value.equals(user.phone)
					: key.equals("email") ? value.equalsIgnoreCase(user.email) : value.equals(user.qqopenid))) {
				return user;
			}
		}
		return null;
	}

	public User user(long uid) {
		for (User user : users) {
			if (user.uid == uid) {
				return user;
			}
		}
		return null;
	}

	/** The user that a ucode signs in, or null when the session ended. */
	public User session(String ucode) {
		Long uid = ucode == null ? null : sessions.get(ucode);
		return uid == null ? null : user(uid);
	}

	public User add(User user) {
		user.uid = nextUid++;
		users.add(user);
		return user;
	}

	public String newSession(User user) {
		String ucode = UUID.randomUUID().toString().replace("-", "");
		sessions.put(ucode, user.uid);
		return ucode;
	}

	/** A new six-digit code for the address, written to the log in place of the SMS or mail. */
	public String sendCode(String address) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(address, code);
		StubServer.LOG.info("code for " + address + ": " + code);
		return code;
	}
}
