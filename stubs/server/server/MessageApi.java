// Stand-in for the app server's message endpoints: messages made from what happens, the poll that hands them out once, reg_loaction and set_message_takeAction.
package server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message record in Store.messages: to, msgId, messageType, messageSettingType, notification, gmtcreate,
 * body (the row's fields), act (the activity whose fields join the body when it is handed out), op (the
 * index of an operator message from messages.json), sent and read. Types: 1 comment, 2 advice, 3 join,
 * 4 like, 5 friend arrived, 6 simple, 7 coupon, 8 image, 9 dynamic (the day-before reminder), 10 created.
 */
@SuppressWarnings("unchecked")
public class MessageApi {
	/** A friend who reports a place this far from the last one has arrived there; followers this near hear of it. */
	static final double NEAR = 5000;
	static final long DAY = 24L * 3600 * 1000;
	static List<Map<String, Object>> operator;

	static void register(Backend b) {
		Store s = b.store;
		b.route("/set_message_getMessage", r -> Backend.ok(take(s, r.userId())));
		b.route("/reg_loaction", r -> {
			Map<String, Object> u = s.users.get(r.userId()), loc = (Map<String, Object>) r.json("location");
			if (u == null || loc == null)
				return Backend.reply(400, "无法定位", null);
			boolean moved = u.get("latitude") == null || Store.distance(loc, u) > NEAR;
			Store.place(u, loc);
			for (Map<String, Object> f : moved ? s.users.values() : new ArrayList<Map<String, Object>>())
				if (PeopleApi.follows(s, (Integer) f.get("id"), r.userId()) && f.get("latitude") != null && Store.distance(loc, f) <= NEAR)
					notify(s, (Integer) f.get("id"), 5, null, u.get("nickname") + "来到了你附近", "friendId", u.get("id"), "friendNick", u.get("nickname"),
							"friendHeadPic", u.get("headImg"), "gender", gender(u), "cityName", loc.get("cityName"));
			return Backend.ok(null);
		});
		b.route("/set_message_takeAction", r -> {
			for (Map<String, Object> m : s.messages)
				if (m.get("msgId").equals(r.num("msgId", -1)) && m.get("to").equals(r.num("receiver", -1)))
					m.put("read", true);
			return Backend.ok(null);
		});
	}

	/** Queues a message of this type for one user; act names the activity it is about (or null), kv the row's other fields. */
	public static Map<String, Object> notify(Store s, int to, int type, Object act, String notification, Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(), body = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			if (kv[i + 1] != null)
				body.put((String) kv[i], kv[i + 1]);
		m.put("to", to);
		m.put("msgId", s.nextId());
		m.put("messageType", type);
		m.put("messageSettingType", type == 9 ? 1 : type == 5 || type == 8 || type == 10 ? 2 : 3);
		m.put("notification", notification);
		m.put("gmtcreate", System.currentTimeMillis());
		m.put("act", act);
		m.put("body", body);
		s.messages.add(m);
		return m;
	}

	/** A comment or reply: to the activity's creator and to the one replied to, never to the writer. */
	public static void comment(Store s, Map<String, Object> a, Map<String, Object> c) {
		Object creator = a.get("createUserId"), reply = c.get("replyToUserId");
		for (Object to : reply == null || reply.equals(creator) ? new Object[] { creator } : new Object[] { creator, reply })
			if (!to.equals(c.get("userId")))
				notify(s, (Integer) to, 1, a.get("id"), c.get("nickName") + "评论了" + a.get("subject"), "commentUId", c.get("userId"),
						"commentUNick", c.get("nickName"), "commentUPicUrl", c.get("headImg"), "gender", gender(c), "comment", c.get("content"));
	}

	/** A like (4) or a join (3) by uid, told to the activity's creator. */
	public static void byUser(Store s, Map<String, Object> a, int uid, int type) {
		Map<String, Object> u = s.userView(uid);
		if (u != null && !a.get("createUserId").equals(uid))
			notify(s, (Integer) a.get("createUserId"), type, a.get("id"), u.get("nickname") + (type == 4 ? "赞了" : "加入了") + a.get("subject"),
					type == 4 ? "commentUId" : "partnerId", uid, type == 4 ? "commentUNick" : "partnerNick", u.get("nickname"),
					type == 4 ? "commentUPicUrl" : "partnerHeadPic", u.get("headImg"), "gender", gender(u));
	}

	/** A new activity (10) or an image (8, url) by uid, told to uid's followers who may see the activity. */
	public static void followed(Store s, Map<String, Object> a, int uid, String url) {
		Map<String, Object> u = s.userView(uid);
		for (int f : new ArrayList<Integer>(s.users.keySet()))
			if (f != uid && PeopleApi.follows(s, f, uid) && GroupApi.visible(a, f))
				notify(s, f, url == null ? 10 : 8, a.get("id"), u.get("nickname") + (url == null ? "发起了结伴" : "上传了图片"), "gender", gender(u),
						"uploadUId", url == null ? null : uid, "uploadUNick", url == null ? null : u.get("nickname"),
						"uploadUPicUrl", url == null ? null : u.get("headImg"), "images", url == null ? null : List.of(url));
	}

	/** What uid has not been handed yet, marked as handed: operator messages and day-before reminders are queued first. */
	static List<Map<String, Object>> take(Store s, int uid) throws Exception {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (!s.users.containsKey(uid))
			return out;
		List<Map<String, Object>> ops = operator();
		for (int i = 0; i < ops.size(); i++)
			if (!has(s, uid, "op", i)) {
				Map<String, Object> op = ops.get(i), act = (Integer) op.get("messageType") == 2 ? advice(s, uid) : null;
				if ((Integer) op.get("messageType") != 2 || act != null) {
					Map<String, Object> m = notify(s, uid, (Integer) op.get("messageType"), act == null ? null : act.get("id"), (String) op.get("notification"));
					((Map<String, Object>) m.get("body")).putAll((Map<String, Object>) op.get("body"));
					m.put("messageSettingType", 4);
					m.put("op", i);
				}
			}
		long now = System.currentTimeMillis();
		for (Map<String, Object> a : s.activities.values()) {
			long start = (long) Store.num(a.get("startDate"), 0);
			if (GroupApi.joined(a, uid) && start > now && start - now <= DAY && !has(s, uid, "act", a.get("id"), 9))
				notify(s, uid, 9, a.get("id"), a.get("subject") + "明天开始", "title", "你参加的结伴明天开始");
		}
		for (Map<String, Object> m : s.messages)
			if (m.get("to").equals(uid) && m.get("sent") == null) {
				m.put("sent", true);
				Map<String, Object> body = new LinkedHashMap<String, Object>(), e = new LinkedHashMap<String, Object>();
				Map<String, Object> a = s.activities.get(m.get("act"));
				if (a != null)
					body.putAll(act(s, a));
				body.putAll((Map<String, Object>) m.get("body"));
				for (String k : new String[] { "msgId", "messageType", "messageSettingType", "notification", "gmtcreate" })
					e.put(k, m.get(k));
				e.put("timeToLive", 0);
				e.put("body", Backend.JSON.writeValueAsString(body));
				out.add(e);
			}
		return out;
	}

	static boolean has(Store s, int uid, String key, Object value, Object... type) {
		for (Map<String, Object> m : s.messages)
			if (m.get("to").equals(uid) && value.equals(m.get(key)) && (type.length == 0 || type[0].equals(m.get("messageType"))))
				return true;
		return false;
	}

	/** The newest public activity that uid neither made nor joined. */
	static Map<String, Object> advice(Store s, int uid) {
		Map<String, Object> best = null;
		for (Map<String, Object> a : s.activities.values())
			if ((Integer) a.get("visibleLevel") == 0 && !GroupApi.partners(a).containsKey(uid))
				best = a;
		return best;
	}

	/** The fields the activity rows share, as they stand now. */
	static Map<String, Object> act(Store s, Map<String, Object> a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(), c = s.userView(a.get("createUserId"));
		m.put("activityId", a.get("id"));
		m.put("subject", a.get("subject"));
		m.put("where", a.get("place"));
		m.put("when", a.get("startDate") == null ? "" : GroupApi.when(a));
		m.put("pic", GroupApi.face(a));
		m.put("creatorId", c.get("id"));
		m.put("creatorHeadPic", c.get("headImg"));
		m.put("creatorGender", gender(c));
		m.put("actCreatorId", c.get("id"));
		m.put("actCreatorNick", c.get("nickname"));
		m.put("actCreatorHeadPic", c.get("headImg"));
		m.put("gender", gender(c));
		return m;
	}

	/** The rows' gender: 1 for a man, 2 otherwise. */
	static int gender(Map<String, Object> u) {
		return "男".equals(u.get("gender")) ? 1 : 2;
	}

	/** The operator's messages (coupon, advice, simple) from stubs/server/messages.json, read once. */
	static synchronized List<Map<String, Object>> operator() throws Exception {
		if (operator == null) {
			InputStream res = MessageApi.class.getResourceAsStream("/messages.json");
			try (InputStream in = res != null ? res : new FileInputStream("stubs/server/messages.json")) {
				operator = Backend.JSON.readValue(in, List.class);
			}
		}
		return operator;
	}
}
