/*
 * The server stand-in's data, kept in memory for its run.
 */
package com.beltevan.qingyu.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
		public String interest;
		public String emotional;
		public String occupation;
		public String professional;
		public String offenwhere;
		public String hometown;
		public String industry;
		public String bussiness;
		public String is_show;
		/** Settings: who the user hides from (0..3), and album shown to strangers (1). */
		public int hide_type;
		public int photo_prive = 1;
	}

	/** A post of the feeds (a circle, a fate, a looking or a tong post), with its comments. */
	public static class Post {
		public long id;
		public long uid;
		public String title;
		public String content;
		public int type;
		public int is_anonymity;
		public List<String> img = new ArrayList<>();
		public long time;
		/** A circle's members, its maker first. */
		public final Set<Long> members = new LinkedHashSet<>();
		/** The newest first. */
		public final List<FeedsApi.Comment> comments = new ArrayList<>();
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
	public final Map<Long, List<Msg>> inbox = new HashMap<>();
	/** The advertisement shown at each place of the app (its uname), if any. */
	public final Map<String, Map<String, Object>> ads = new HashMap<>();
	// Contacts: blacklists, remarks, the profile's switches, visits, reports, albums.
	/** Each user's blacklist. */
	public final Map<Long, Set<Long>> darker = new HashMap<>();
	/** Each user's remarks on others, by their uid. */
	public final Map<Long, Map<Long, String>> marks = new HashMap<>();
	/** The profile's switches, each user's set of others: friendstatus type 1, type 2, and chatsee (quiet). */
	public final Map<Long, Set<Long>> noseefriend = new HashMap<>();
	public final Map<Long, Set<Long>> shieldmyfrend = new HashMap<>();
	public final Map<Long, Set<Long>> quietly = new HashMap<>();
	/** Each user's visitors, the latest first. */
	public final Map<Long, List<Long>> visitors = new HashMap<>();
	/** Reports: {from, uid (the user reported, or -1), topic_id (the topic reported, or null), contents}. */
	public final List<Map<String, Object>> reports = new ArrayList<>();
	/** Each user's album in the order added: {photo, imagename}, photo being the file's path. */
	public final Map<Long, List<Map<String, String>>> photos = new HashMap<>();
	// Feeds (FeedsApi): the square's topics and the friend circle's posts.
	public final List<FeedsApi.Topic> topics = new ArrayList<>();
	public final List<FeedsApi.Circle> circles = new ArrayList<>();
	/** Settings and the app: the newest app version, feedback, ratings. */
	public String appVersion = "1.0";
	public final List<Map<String, Object>> feedback = new ArrayList<>();
	public final List<Map<String, Object>> ratings = new ArrayList<>();
	/** Uploaded files by path. */
	public final Map<String, byte[]> files = new HashMap<>();
	// Feeds (PostsApi): the posts of each feed (love, fate, looking, tong), newest last,
	// and the time (ms) of each user's last shake.
	public final Map<String, List<Post>> feeds = new HashMap<>();
	public final Map<Long, Long> shakes = new HashMap<>();
	private long nextPostId = 1;
	// Profiles: each shop's album, by its owner's uid, as the user's album above.
	public final Map<Long, List<Map<String, String>>> shopPhotos = new HashMap<>();

	/** Chat: a message as the app's Msg reads it; cm_time in seconds. */
	public static class Msg {
		public long cm_id;
		public long cm_user_id;
		public long cm_obj_id;
		public int cm_obj_type;
		public int cm_msg_type;
		public long cm_time;
		public String cm_msg;
		public int agree_type;
	}

	/** Chat: every message sent, by cm_id. */
	public final Map<Long, Msg> messages = new HashMap<>();
	private long nextCmId = 1;

	// Groups: chat reads them to deliver group messages and join requests to the owner.
	/** A chat group as the app's Group reads it; cg_name is the group's name as the app sends it. */
	public static class Group {
		public long cg_id;
		/** The owner, who created the group and alone may add, remove members or dissolve it. */
		public long uid;
		public String cg_name;
		public String cg_head;
		public String cg_introduction;
		public String cg_address;
		public double cg_lng;
		public double cg_lat;
		public int cg_max_count = 100;
		/** Created, in seconds. */
		public long cg_time;
		/** The members' uids, the owner first. */
		public transient List<Long> members = new ArrayList<>();
	}

	private long nextCgId = 1;
	public final List<Group> groups = new ArrayList<>();
	/** Where each user was last seen: {latitude, longitude}, by uid. */
	public final Map<Long, double[]> locations = new HashMap<>();

	public Group group(long cgId) {
		for (Group group : groups) {
			if (group.cg_id == cgId) {
				return group;
			}
		}
		return null;
	}

	public Group add(Group group) {
		group.cg_id = nextCgId++;
		group.cg_time = System.currentTimeMillis() / 1000;
		if (!group.members.contains(group.uid)) {
			group.members.add(0, group.uid);
		}
		groups.add(group);
		return group;
	}

	/** Metres from where the user was last seen to a place; 0 when either is unknown. */
	public double distance(long uid, double lat, double lng) {
		double[] from = locations.get(uid);
		if (from == null || lat == 0 && lng == 0) {
			return 0;
		}
		return distance(from[0], from[1], lat, lng);
	}

	/** Metres between two places. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** A new message from the user, numbered and timed; not yet delivered. */
	public Msg newMsg(long from, long to, int objType, int msgType, String text) {
		Msg msg = new Msg();
		msg.cm_id = nextCmId++;
		msg.cm_user_id = from;
		msg.cm_obj_id = to;
		msg.cm_obj_type = objType;
		msg.cm_msg_type = msgType;
		msg.cm_time = System.currentTimeMillis() / 1000;
		msg.cm_msg = text;
		messages.put(msg.cm_id, msg);
		return msg;
	}

	/** Puts the message in the receiver's inbox for its next poll. */
	public void deliver(Msg msg, long receiver) {
		inbox.computeIfAbsent(receiver, k -> new ArrayList<>()).add(msg);
	}

	/** The uids that a user put in one of the maps above (or in friends), never null. */
	public static Set<Long> of(Map<Long, Set<Long>> map, long uid) {
		return map.computeIfAbsent(uid, k -> new HashSet<>());
	}

	// Shops: the shops by their owner's uid, and each shop's reviews, the newest first.
	/** A shop as the app's ShopInfo reads it: lat and lng are decimal text, mark_time (ms) when it applied. */
	public static class Shop {
		public long uid;
		public String name;
		public String head;
		public String address;
		public String phone;
		public String telephone;
		public String tel;
		public String introduction;
		public String preferential;
		public String lovelang;
		public String industryid;
		public String classifyid;
		public String licenseimage;
		public String lat;
		public String lng;
		public int certification;
		public int is_show;
		/** When the shop's VIP ends (ms), or 0. */
		public long vip_time;
		public long mark_time;
	}

	public final Map<Long, Shop> shops = new LinkedHashMap<>();
	/** Each review: {contentsid, uid, name, head, contents, score (0-100), time (s), img: [path]}. */
	public final Map<Long, List<Map<String, Object>>> reviews = new HashMap<>();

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

	/** A new id for a post or a comment, unique across the feeds. */
	public long newPostId() {
		return nextPostId++;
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
