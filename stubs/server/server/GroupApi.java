// Stand-in for the app server's group activity endpoints (group_*).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
		if (a == null) {
			a = new LinkedHashMap<String, Object>();
			a.put("id", s.nextId());
			a.put("createUserId", uid);
			a.put("gmtCreated", System.currentTimeMillis());
			a.put("partners", new LinkedHashMap<Integer, Integer>());
			a.put("invitedPhones", new ArrayList<String>());
			a.put("images", new ArrayList<Map<String, Object>>());
			a.put("comments", new ArrayList<Map<String, Object>>());
			a.put("likes", new LinkedHashSet<Integer>());
			s.activities.put((Integer) a.get("id"), a);
		}
		for (String k : new String[] { "subject", "detail", "place", "contactTel", "startDate", "endDate" })
			a.put(k, in.get(k));
		a.put("visibleLevel", (int) Store.num(in.get("visibleLevel"), 0));
		Map<String, Object> loc = (Map<String, Object>) r.json("location");
		double lat = Store.num(in.get("latitude"), 0), lng = Store.num(in.get("longitude"), 0);
		if (lat == 0 && lng == 0 && loc != null) {
			lat = Store.num(loc.get("latitude"), 0);
			lng = Store.num(loc.get("longitude"), 0);
		}
		a.put("latitude", lat);
		a.put("longitude", lng);
		// The posted partner list is the new set; members keep their state, newcomers are invited.
		Map<Integer, Integer> old = (Map<Integer, Integer>) a.get("partners"), now = new LinkedHashMap<Integer, Integer>();
		int creator = (Integer) a.get("createUserId");
		now.put(creator, 1);
		for (Object p : in.get("partner") instanceof List ? (List<Object>) in.get("partner") : new ArrayList<Object>()) {
			int id = (int) Store.num(((Map<String, Object>) p).get("id"), 0);
			if (s.users.containsKey(id))
				now.putIfAbsent(id, old.getOrDefault(id, 0));
		}
		String phones = r.str("phoneNos");
		for (String phone : phones == null || phones.isEmpty() ? new String[0] : phones.split(",")) {
			Map<String, Object> u = s.userByPhone(phone);
			if (u != null)
				now.putIfAbsent((Integer) u.get("id"), old.getOrDefault(u.get("id"), 0));
			else
				((List<String>) a.get("invitedPhones")).add(phone.trim());
		}
		a.put("partners", now);
		if (in.get("id") == null)
			MessageApi.followed(s, a, uid, null);
		return Backend.ok(a.get("id"));
	}

	/** Activities the asker may see, matching the keyword, ordered as asked (nearest first by default), one page. */
	static Object nearby(Store s, Backend.Req r) throws Exception {
		Map<String, Object> loc = (Map<String, Object>) r.json("location");
		String kw = r.str("keyword") == null ? "" : r.str("keyword").trim().toLowerCase(), order = String.valueOf(r.str("orderBy")).trim();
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
		return Backend.ok(Backend.page(rows, r.num("index", 0), r.num("limit", 10)));
	}

	/** Level 0 is public; any other level shows the activity to its creator and partners only. */
	static boolean visible(Map<String, Object> a, int uid) {
		return (Integer) a.get("visibleLevel") == 0 || ((Map<Integer, Integer>) a.get("partners")).containsKey(uid);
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
		if (a.get("startDate") != null)
			m.put("startDateStr", new SimpleDateFormat("MM月dd日 HH:mm").format((long) Store.num(a.get("startDate"), 0)));
		List<Map<String, Object>> partner = new ArrayList<Map<String, Object>>();
		int male = 0, female = 0;
		for (Map.Entry<Integer, Integer> p : ((Map<Integer, Integer>) a.get("partners")).entrySet()) {
			Map<String, Object> u = s.userView(p.getKey());
			u.put("state", p.getValue());
			partner.add(u);
			if (p.getValue() == 1 && "男".equals(u.get("gender")))
				male++;
			else if (p.getValue() == 1 && "女".equals(u.get("gender")))
				female++;
		}
		m.put("partner", partner);
		m.put("maleCount", male);
		m.put("femaleCount", female);
		List<Map<String, Object>> images = (List<Map<String, Object>>) a.get("images");
		m.put("imageUrl", images.isEmpty() ? "" : images.get(0).get("imageUrl"));
		if (loc != null)
			m.put("distance", Store.distance(Store.num(loc.get("latitude"), 0), Store.num(loc.get("longitude"), 0),
					(Double) a.get("latitude"), (Double) a.get("longitude")));
		return m;
	}
}
