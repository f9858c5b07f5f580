// Stand-in for the app server's shop endpoints (speak_*): shops, their reviews and pictures from shops.json.
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ShopApi {
	static final int PAGE = 10;

	static void register(Backend b) {
		Map<String, Map<String, Object>> shops = new LinkedHashMap<String, Map<String, Object>>();
		InputStream res = ShopApi.class.getResourceAsStream("/shops.json");
		try (InputStream in = res != null ? res : new FileInputStream("stubs/server/shops.json")) {
			for (Map<String, Object> shop : (List<Map<String, Object>>) Backend.JSON.readValue(in, List.class))
				shops.put((String) shop.get("id"), shop);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (Map<String, Object> shop : shops.values())
			for (int i = 1; i <= (Integer) shop.get("pictures"); i++)
				for (int size : new int[] { 100, 600 })
					b.store.files.put(picture(shop, i, size), png(size, Integer.parseInt((String) shop.get("id")) * 31 + i));
		b.route("/speak_query_detail", r -> {
			Map<String, Object> shop = shops.get(r.str("id"));
			return shop == null ? Backend.reply(404, "商家不存在", null) : Backend.ok(detail(b, shop, (Map<String, Object>) r.json("location")));
		});
		b.route("/speak_get_shop_eva", r -> reviews(shops.get(r.str("id")), r.num("index", 0)));
	}

	/** A shop as ShopDetail reads it: coordinates in degrees x 1e5, distance in metres from loc, thumbnail URLs. */
	static Map<String, Object> detail(Backend b, Map<String, Object> shop, Map<String, Object> loc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id", "title", "address", "telno", "city", "jpmGoodrate", "perPrice" })
			m.put(k, shop.get(k));
		double lat = Store.num(shop.get("latitude"), 0), lng = Store.num(shop.get("longitude"), 0);
		m.put("latitude", (int) Math.round(lat * 1e5));
		m.put("longitude", (int) Math.round(lng * 1e5));
		if (loc != null)
			m.put("distance", Store.distance(loc, shop));
		m.put("reviewCount", ((List<String>) shop.get("reviews")).size());
		List<String> urls = new ArrayList<String>();
		for (int i = 1; i <= (Integer) shop.get("pictures"); i++)
			urls.add(b.host() + picture(shop, i, 100));
		m.put("pictureUrlList", urls);
		m.put("picCount", urls.size());
		return m;
	}

	/** One page of reviews under "msg" (as CodecUtils.parseEvaluate reads it); index is the next offset, 0 once a page is empty. */
	static Map<String, Object> reviews(Map<String, Object> shop, int index) {
		if (shop == null)
			return Backend.reply(404, "商家不存在", null);
		List<String> all = (List<String>) shop.get("reviews");
		Map<String, Object> page = Backend.page(all, index, PAGE);
		if (((List<?>) page.get("results")).isEmpty())
			page.put("index", 0);
		Map<String, Object> m = Backend.reply(200, null, null);
		m.put("msg", page);
		return m;
	}

	static String picture(Map<String, Object> shop, int n, int size) {
		return "/img/shop" + shop.get("id") + "_" + n + "_" + size + "x" + size + ".png";
	}

	static byte[] png(int size, int seed) {
		return Store.png(size, (x, y) -> (seed * 0x9E3779B1 & 0xffffff) ^ (x * 255 / size));
	}
}
