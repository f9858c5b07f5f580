// Stand-in for the app server's group activity endpoints (group_*).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class GroupApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("/group_create", r -> create(s, r));
		b.route("/group_nearby_activities", r -> nearby(s, r));
	}

	/** Creates the posted activity, or updates it when its id is known; answers the id. */
	static Object create(Store s, Backend.Req r) throws Exception {
		Map<String, Object> in = (Map<String, Object>) r.json("activity");
		Integer uid = r.userId();
		if (in == null)
			return Backend.reply(400, "缺少活动", null);
		if (s.userView(uid) == null)
			return Backend.reply(404, "用户不存在", null);
		Map<String, Object> a = in.get("id") == null ? null : s.activities.get(((Number) in.get("id")).intValue());
		if (a != null && !uid.equals(a.get("createUserId")))
			return Backend.reply(403, "只有发起人可以修改", null);
		if (a == null)
			a = s.addActivity(s.nextId(), uid);
		for (String k : new String[] { "subject", "detail", "place", "contactTel", "startDate", "endDate" })
			a.put(k, in.get(k));
		a.put("visibleLevel", (int) Store.num(in.get("visibleLevel"), 0));
		Map<String, Object> loc = (Map<String, Object>) r.json("location");
		Store.place(a, in);
		if ((Double) a.get("latitude") == 0 && (Double) a.get("longitude") == 0 && loc != null)
			Store.place(a, loc);
		// The posted partner list is the new set; members keep their state, newcomers are invited.
		Map<Integer, Integer> now = new LinkedHashMap<Integer, Integer>();
		now.put((Integer) a.get("createUserId"), 1);
		List<Integer> ids = new ArrayList<Integer>();
		for (Object p : in.get("partner") instanceof List ? (List<Object>) in.get("partner") : new ArrayList<Object>())
			ids.add((int) Store.num(((Map<String, Object>) p).get("id"), 0));
		invite(s, a, now, ids, r.str("phoneNos"));
		a.put("partners", now);
		if (in.get("id") == null)
			MessageApi.followed(s, a, uid, null);
		return Backend.ok(a.get("id"));
	}

	/** Activities the asker may see, matching the keyword, ordered as asked (nearest first by default), one page. */
	static Object nearby(Store s, Backend.Req r) throws Exception {
		Map<String, Object> loc = (Map<String, Object>) r.json("location");
		String kw = Store.lower(r.str("keyword")), order = String.valueOf(r.str("orderBy")).trim();
		int uid = r.userId();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : s.activities.values())
			if (visible(a, uid) && (String.valueOf(a.get("subject")).toLowerCase().contains(kw)
					|| String.valueOf(a.get("place")).toLowerCase().contains(kw)))
				rows.add(row(s, a, loc));
		Comparator<Map<String, Object>> c = Comparator.comparingDouble(m -> Store.num(m.get("distance"), 0));
		if (order.equals("a.start_date"))
			c = Comparator.<Map<String, Object>>comparingDouble(m -> Store.num(m.get("startDate"), 0)).thenComparing(c);
		else if (order.startsWith("gender")) {
			Comparator<Map<String, Object>> g = Comparator.comparing(m -> String.valueOf(((Map<String, Object>) m.get("createUser")).get("gender")));
			c = (order.endsWith("desc") ? g.reversed() : g).thenComparing(c);
		}
		rows.sort(c.thenComparing(m -> -(Integer) m.get("id")));
		return Backend.ok(Backend.page(rows, r));
	}

	/** Adds the users with these ids and the accounts of these numbers to now, keeping the state they have among a's partners, else invited (0); numbers without an account are kept in invitedPhones. */
	static void invite(Store s, Map<String, Object> a, Map<Integer, Integer> now, List<Integer> ids, String phones) {
		for (String phone : Store.split(phones)) {
			Map<String, Object> u = s.userByPhone(phone);
			if (u != null)
				ids.add((Integer) u.get("id"));
			else
				((List<String>) a.get("invitedPhones")).add(phone);
		}
		for (int id : ids)
			if (s.users.containsKey(id))
				now.putIfAbsent(id, partners(a).getOrDefault(id, 0));
	}

	/** Level 0 is public; any other level shows the activity to its creator and partners only. */
	static boolean visible(Map<String, Object> a, int uid) {
		return (Integer) a.get("visibleLevel") == 0 || partners(a).containsKey(uid);
	}

	/** partner id to state: 1 joined, 0 invited */
	static Map<Integer, Integer> partners(Map<String, Object> a) {
		return (Map<Integer, Integer>) a.get("partners");
	}

	static boolean joined(Map<String, Object> a, int uid) {
		return Integer.valueOf(1).equals(partners(a).get(uid));
	}

	static List<Map<String, Object>> images(Map<String, Object> a) {
		return (List<Map<String, Object>>) a.get("images");
	}

	/** The first image's URL, "" when there is none. */
	static Object face(Map<String, Object> a) {
		return images(a).isEmpty() ? "" : images(a).get(0).get("imageUrl");
	}

	/** The start as the rows show it, or null when there is none. */
	static String when(Map<String, Object> a) {
		return a.get("startDate") == null ? null : new SimpleDateFormat("MM月dd日 HH:mm").format((long) Store.num(a.get("startDate"), 0));
	}

	/** The partners as user rows, each with its state. */
	static List<Map<String, Object>> partnerRows(Store s, Map<String, Object> a) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Integer, Integer> p : partners(a).entrySet()) {
			Map<String, Object> u = s.userView(p.getKey());
			u.put("state", p.getValue());
			out.add(u);
		}
		return out;
	}

	/** An activity as a list row (ActivityBase fields), with distance in metres from loc when given. */
	static Map<String, Object> row(Store s, Map<String, Object> a, Map<String, Object> loc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id", "subject", "place", "startDate", "endDate", "createUserId", "visibleLevel", "latitude", "longitude" })
			m.put(k, a.get(k));
		Map<String, Object> creator = s.userView(a.get("createUserId"));
		m.put("createUser", creator);
		m.put("headImg", creator.get("headImg"));
		m.put("headImgUrl", creator.get("headImgUrl"));
		m.put("startDateStr", when(a));
		List<Map<String, Object>> partner = partnerRows(s, a);
		int male = 0, female = 0;
		for (Map<String, Object> u : partner)
			if (u.get("state").equals(1) && "男".equals(u.get("gender")))
				male++;
			else if (u.get("state").equals(1) && "女".equals(u.get("gender")))
				female++;
		m.put("partner", partner);
		m.put("maleCount", male);
		m.put("femaleCount", female);
		m.put("imageUrl", face(a));
		if (loc != null)
			m.put("distance", Store.distance(loc, a));
		return m;
	}
}
