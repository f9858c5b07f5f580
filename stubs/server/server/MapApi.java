// Stand-in for the app server's map endpoints: activities near a point grouped per place (group_nearby_activities_map2) and the drift to a random area (piaoyi_url).
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings("unchecked")
public class MapApi {
	/** City centres (name, latitude, longitude); an area is named after the nearest. */
	static final Object[][] CITIES = { { "杭州", 30.2741, 120.1551 }, { "上海", 31.2304, 121.4737 }, { "北京", 39.9042, 116.4074 },
			{ "南京", 32.0603, 118.7969 }, { "广州", 23.1291, 113.2644 }, { "深圳", 22.5431, 114.0579 }, { "成都", 30.5728, 104.0668 },
			{ "武汉", 30.5928, 114.3055 } };
	static final Random RANDOM = new Random();

	static void register(Backend b) {
		Store s = b.store;
		b.route("/group_nearby_activities_map2", r -> Backend.ok(near(s, r, Store.num(r.str("latitude"), 0), Store.num(r.str("longitude"), 0))));
		b.route("/piaoyi_url", r -> {
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : s.activities.values())
				if (GroupApi.visible(a, r.userId()))
					all.add(a);
			if (all.isEmpty())
				return Backend.reply(404, "还没有活动可以飘移", null);
			Map<String, Object> a = all.get(RANDOM.nextInt(all.size()));
			double lat = Store.num(a.get("latitude"), 0), lng = Store.num(a.get("longitude"), 0);
			Map<String, Object> res = near(s, r, lat, lng);
			Object[] city = CITIES[0];
			for (Object[] c : CITIES)
				if (Store.distance(lat, lng, (Double) c[1], (Double) c[2]) < Store.distance(lat, lng, (Double) city[1], (Double) city[2]))
					city = c;
			res.put("cityName", city[0]);
			return Backend.ok(res);
		});
	}

	/** One page of the activities within dist km of the point, nearest first, grouped per place (same coordinates). */
	static Map<String, Object> near(Store s, Backend.Req r, double lat, double lng) {
		int uid = r.userId(), limit = Math.max(1, r.num("limit", 10)), index = Math.max(0, r.num("index", 0));
		double dist = Store.num(r.str("dist"), Double.MAX_VALUE) * 1000;
		Map<String, Object> loc = new LinkedHashMap<String, Object>();
		loc.put("latitude", lat);
		loc.put("longitude", lng);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : s.activities.values()) {
			if (!GroupApi.visible(a, uid))
				continue;
			Map<String, Object> m = GroupApi.row(s, a, loc);
			if ((Double) m.get("distance") <= dist)
				rows.add(m);
		}
		rows.sort(Comparator.<Map<String, Object>>comparingDouble(m -> (Double) m.get("distance")).thenComparing(m -> (Integer) m.get("id")));
		Map<String, Object> page = Backend.page(rows, index, limit);
		Map<String, List<Map<String, Object>>> places = new LinkedHashMap<String, List<Map<String, Object>>>();
		double minLat = lat, maxLat = lat, minLng = lng, maxLng = lng;
		for (Map<String, Object> m : (List<Map<String, Object>>) page.get("results")) {
			double la = (Double) m.get("latitude"), lo = (Double) m.get("longitude");
			minLat = Math.min(minLat, la);
			maxLat = Math.max(maxLat, la);
			minLng = Math.min(minLng, lo);
			maxLng = Math.max(maxLng, lo);
			Map<String, Object> creator = (Map<String, Object>) m.get("createUser"), act = new LinkedHashMap<String, Object>();
			act.put("id", m.get("id"));
			act.put("headImg", String.valueOf(m.get("headImg") == null ? "" : m.get("headImg")));
			act.put("gender", String.valueOf(creator.get("gender") == null ? "" : creator.get("gender")));
			act.put("actImg", m.get("imageUrl"));
			act.put("title", String.valueOf(m.get("subject")));
			act.put("address", String.valueOf(m.get("place")));
			act.put("time", String.valueOf(m.get("startDateStr") == null ? "" : m.get("startDateStr")));
			act.put("femaleNum", m.get("femaleCount"));
			act.put("maleNum", m.get("maleCount"));
			act.put("latitude", la);
			act.put("longitude", lo);
			act.put("distance", m.get("distance"));
			act.put("personal", m.get("createUserId").equals(uid));
			places.computeIfAbsent(la + "," + lo, k -> new ArrayList<Map<String, Object>>()).add(act);
		}
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("index", page.get("index"));
		res.put("pageIndex", index / limit);
		res.put("maxNum", rows.size());
		res.put("maxPage", (rows.size() + limit - 1) / limit);
		res.put("latiSpan", (int) Math.round((maxLat - minLat) * 1e6));
		res.put("longiSpan", (int) Math.round((maxLng - minLng) * 1e6));
		res.put("latitude", lat);
		res.put("longitude", lng);
		res.put("data", new ArrayList<Object>(places.values()));
		return res;
	}
}
