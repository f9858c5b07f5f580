// Stand-in for the app server's people endpoints: follows, recommendations, user search, nearby users, profiles, the profile feed and pushmsg.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A relation's status is told from the asker's side: 10 the asker follows the user, 8 the user follows
 * the asker, 9 both. A user's last location is kept in the user record (latitude, longitude), taken from
 * the location parameter of the user's requests here.
 */
@SuppressWarnings("unchecked")
public class PeopleApi {
	static final int FEED_PAGE = 5;

	static void register(Backend b) {
		Store s = b.store;
		b.route("/user_follow", r -> {
			int from = r.num("followerId", -1), to = r.num("followederId", -1);
			if (!s.users.containsKey(from) || !s.users.containsKey(to) || from == to)
				return Backend.reply(400, "关注失败", null);
			if (!s.follows.computeIfAbsent(from, k -> new HashSet<Integer>()).add(to))
				return Backend.reply(409, "您已经关注过了", null);
			s.remarks.computeIfAbsent(from, k -> new LinkedHashMap<Integer, String>()).put(to, r.str("remark"));
			return Backend.reply(200, "关注成功", status(s, from, to));
		});
		b.route("/user_unfollow", r -> {
			int from = r.num("followerId", -1), to = r.num("followederId", -1);
			if (!follows(s, from, to))
				return Backend.reply(400, "您还没有关注TA", null);
			s.follows.get(from).remove(to);
			s.remarks.getOrDefault(from, new LinkedHashMap<Integer, String>()).remove(to);
			return Backend.reply(200, "已取消关注", null);
		});
		b.route("/user_close_friends", r -> Backend.ok(Backend.page(relations(s, r.userId(), 0, null), 0, r.num("limit", 500)).get("results")));
		b.route("/user_followings", r -> Backend.ok(Backend.page(relations(s, r.userId(), 10, r.str("keyword")), r)));
		b.route("/user_followers", r -> Backend.ok(Backend.page(relations(s, r.userId(), 8, r.str("keyword")), r)));
		b.route("/user_recommend_friend", r -> recommend(s, r.userId()));
		b.route("/user_find_friend", r -> {
			String kw = Store.lower(r.str("keyword"));
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (int id : s.users.keySet())
				if (!kw.isEmpty() && (Store.lower((String) s.users.get(id).get("nickname")).contains(kw)
						|| Store.digits(kw).length() == 11 && Store.digits(kw).equals(Store.digits((String) s.users.get(id).get("telephone")))))
					rows.add(view(s, id, asker(r)));
			return Backend.ok(Backend.page(rows, r).get("results"));
		});
		b.route("/user_nearby", r -> nearby(s, r));
		b.route("/user_info_url", r -> s.users.containsKey(r.num("userId", -1))
				? Backend.ok(view(s, r.num("userId", -1), asker(r))) : Backend.reply(404, "用户不存在", null));
		b.route("/update_profile", r -> {
			Map<String, Object> in = (Map<String, Object>) r.json("user"), u = in == null ? null : s.users.get((int) Store.num(in.get("id"), -1));
			if (u == null || !u.get("id").equals(asker(r)))
				return Backend.reply(403, "只能修改自己的资料", null);
			for (String k : new String[] { "nickname", "gender", "birthday", "signature", "interest", "profession", "cityName" })
				if (in.get(k) != null)
					u.put(k, in.get(k));
			return Backend.reply(200, "资料已保存", s.userView(u.get("id")));
		});
		b.route("/upload_head_image_url", r -> {
			Map<String, Object> u = s.users.get(r.userId());
			if (u == null || r.files.get("head") == null)
				return Backend.reply(400, "上传失败", null);
			String url = b.host() + s.putFile(r.files.get("head"), r.str("head"));
			u.put("headImgUrl", url);
			u.put("originalHeadImgUrl", url);
			u.remove("headImg");
			return Backend.ok(url);
		});
		// An address-book entry (UserDataApi) of the asker whose number has no account: no SMS can be sent here, so it is logged.
		b.route("/contact_invite", r -> {
			Map<String, Object> c = s.contacts.get(r.num("id", -1));
			if (c == null || !c.get("userId").equals(asker(r)) || s.userByPhone((String) c.get("contactTele")) != null)
				return Backend.reply(400, "邀请失败", null);
			c.put("invited", true);
			System.out.println("SMS to " + c.get("contactTele") + ": invitation from user " + c.get("userId"));
			return Backend.reply(200, "邀请已发送", null);
		});
		b.route("/user_profile_activities", r -> feed(s, r));
		// The push server delivers these; until then they wait here per receiver.
		b.route("/pushmsg", r -> {
			List<Integer> to = new ArrayList<Integer>();
			for (String id : Store.split(r.str("userIds")))
				if (s.users.containsKey((int) Store.num(id, -1)))
					to.add((int) Store.num(id, -1));
			if (to.isEmpty() || r.str("content") == null)
				return Backend.reply(400, "没有接收人", null);
			for (int id : to)
				s.pushes.computeIfAbsent(id, k -> new ArrayList<String>()).add(r.str("content"));
			return Backend.reply(200, "已发送", to.size());
		});
	}

	/** The asking user: the userId header (the userId parameter names the user asked about in these paths). */
	static int asker(Backend.Req r) {
		try {
			return Integer.parseInt(r.ex.getRequestHeaders().getFirst("userId"));
		} catch (Exception e) {
			return -1;
		}
	}

	static boolean follows(Store s, int from, int to) {
		return s.follows.getOrDefault(from, new HashSet<Integer>()).contains(to);
	}

	/** 10, 8 or 9 as seen from me; 0 when neither follows the other. */
	static int status(Store s, int me, int other) {
		boolean out = follows(s, me, other), in = follows(s, other, me);
		return out && in ? 9 : out ? 10 : in ? 8 : 0;
	}

	static Map<String, Object> view(Store s, int id, int me) {
		Map<String, Object> v = s.userView(id);
		v.remove("latitude");
		v.remove("longitude");
		v.put("status", status(s, me, id));
		return v;
	}

	/** Users related to me with my status towards them, newest first: range 10 who I follow, 8 who follow me, 0 both. */
	static List<Map<String, Object>> relations(Store s, int me, int range, String keyword) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String kw = Store.lower(keyword);
		for (int id : s.users.keySet()) {
			int st = status(s, me, id);
			if (st != 0 && (range == 0 || st == 9 || st == range) && Store.lower((String) s.users.get(id).get("nickname")).contains(kw))
				rows.add(0, view(s, id, me));
		}
		return rows;
	}

	/** Users I do not follow, those followed by more of my followings first, then those who follow me. */
	static Object recommend(Store s, int me) {
		if (!s.users.containsKey(me))
			return Backend.reply(404, "暂无推荐", null);
		Map<Integer, Integer> score = new LinkedHashMap<Integer, Integer>();
		for (int id : s.users.keySet())
			if (id != me && !follows(s, me, id)) {
				int n = follows(s, id, me) ? 1 : 0;
				for (int f : s.follows.getOrDefault(me, new HashSet<Integer>()))
					n += follows(s, f, id) ? 2 : 0;
				score.put(id, n);
			}
		List<Integer> ids = new ArrayList<Integer>(score.keySet());
		ids.sort(Comparator.<Integer>comparingInt(score::get).reversed().thenComparing(Comparator.reverseOrder()));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int id : ids.subList(0, Math.min(20, ids.size())))
			rows.add(view(s, id, me));
		return rows.isEmpty() ? Backend.reply(404, "暂无推荐", null) : Backend.ok(rows);
	}

	/** Other users with a known location, nearest first (distance in km), by nickname and gender when given. */
	static Object nearby(Store s, Backend.Req r) throws Exception {
		Map<String, Object> loc = (Map<String, Object>) r.json("location");
		int me = r.userId();
		if (loc == null)
			return Backend.reply(400, "无法定位", null);
		if (s.users.containsKey(me))
			Store.place(s.users.get(me), loc);
		String kw = Store.lower(r.str("nickname")), gender = Store.lower(r.str("gender"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : s.users.values())
			if (!u.get("id").equals(me) && u.get("latitude") != null && Store.lower((String) u.get("nickname")).contains(kw)
					&& (gender.isEmpty() || gender.equals(u.get("gender")))) {
				Map<String, Object> v = view(s, (Integer) u.get("id"), me);
				v.put("distance", Store.distance(loc, u) / 1000);
				rows.add(v);
			}
		rows.sort(Comparator.comparingDouble(m -> (Double) m.get("distance")));
		return Backend.ok(Backend.page(rows, r));
	}

	/**
	 * What the user created (type 1), joined (2) and liked (3) among the activities the asker may see, newest
	 * activity first, FEED_PAGE a page from index; 404 when the page is empty. The store keeps no time of a
	 * join or like, so each item is dated by its activity; joinEndDate and positiveEndDate give the date of
	 * the last join and like handed out so far.
	 */
	static Object feed(Store s, Backend.Req r) {
		int uid = r.num("userId", -1), me = r.num("currentUserId", -1);
		Map<String, Object> user = s.userView(uid);
		if (user == null)
			return Backend.reply(404, "用户不存在", null);
		Map<String, Object> actor = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "nickname", "headImg", "gender" })
			actor.put(k, user.get(k));
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : s.activities.values()) {
			if (!GroupApi.visible(a, me))
				continue;
			int type = uid == (Integer) a.get("createUserId") ? 1 : GroupApi.joined(a, uid) ? 2 : 0;
			for (int t : new int[] { type, ((Set<Integer>) a.get("likes")).contains(uid) ? 3 : 0 })
				if (t != 0)
					items.add(0, item(s, a, t, actor, me));
		}
		items.sort(Comparator.comparingDouble(m -> -Store.num(m.get("actionDate"), 0)));
		int index = r.num("index", 0);
		List<Map<String, Object>> page = (List<Map<String, Object>>) Backend.page(items, index, FEED_PAGE).get("results");
		if (page.isEmpty())
			return Backend.reply(404, "没有更多了", null);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("index", index + page.size());
		m.put("joinEndDate", endDate(page, 2, r.str("joinEndDate")));
		m.put("positiveEndDate", endDate(page, 3, r.str("positiveEndDate")));
		m.put("nickname", user.get("nickname"));
		m.put("results", page);
		return Backend.ok(m);
	}

	static long endDate(List<Map<String, Object>> page, int type, String last) {
		long d = (long) Store.num(last, System.currentTimeMillis());
		for (Map<String, Object> i : page)
			if ((Integer) i.get("type") == type)
				d = (long) Store.num(i.get("actionDate"), d);
		return d;
	}

	static Map<String, Object> item(Store s, Map<String, Object> a, int type, Map<String, Object> actor, int me) {
		Map<String, Object> act = new LinkedHashMap<String, Object>(), m = new LinkedHashMap<String, Object>();
		act.put("activityId", a.get("id"));
		act.put("subject", a.get("subject"));
		act.put("faceImg", GroupApi.face(a));
		List<Map<String, Object>> positives = new ArrayList<Map<String, Object>>(), comments = new ArrayList<Map<String, Object>>();
		for (int id : (Set<Integer>) a.get("likes")) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("userId", id);
			p.put("nickname", s.users.get(id).get("nickname"));
			positives.add(p);
		}
		for (Map<String, Object> c : DetailApi.comments(a, me)) {
			Map<String, Object> sc = new LinkedHashMap<String, Object>();
			sc.put("userId", c.get("userId"));
			sc.put("nickname", c.get("nickName"));
			sc.put("content", c.get("content"));
			sc.put("replyToUserId", c.get("replyToUserId") == null ? 0 : c.get("replyToUserId"));
			sc.put("replyToNickname", c.get("replyToNickName"));
			comments.add(sc);
		}
		m.put("type", type);
		m.put("actionDate", a.get("gmtCreated"));
		m.put("actionUser", actor);
		m.put("activity", act);
		m.put("positives", positives);
		m.put("comments", comments);
		return m;
	}
}
