// Stand-in for the app server's database: accounts, activities, files, follows and messages kept in memory.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * Records are maps keyed by the app's bean field names. A user holds id, telephone, password,
 * nickname, gender ("男"/"女") and whatever profile fields later areas set. An activity holds id,
 * subject, detail, place, contactTel, startDate/endDate (ms), visibleLevel, latitude, longitude,
 * createUserId, gmtCreated, partners (userId to state, 1 = joined, 0 = invited), invitedPhones,
 * images, comments (lists of maps) and likes (user ids). Callers outside a request lock on the store.
 */
public class Store {
	public static final String DEFAULT_IMG = "/img/default.png";

	public final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<Integer, Map<String, Object>> activities = new LinkedHashMap<Integer, Map<String, Object>>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** follower id to the ids it follows */
	public final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
	/** follower id to the remark it gave each user it follows */
	public final Map<Integer, Map<Integer, String>> remarks = new HashMap<Integer, Map<Integer, String>>();
	/** receiver id to the texts sent to it through pushmsg, for the push server to deliver */
	public final Map<Integer, List<String>> pushes = new HashMap<Integer, List<String>>();
	public final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	/** usage reports (count_uv, count_dau, benchmarks) as received */
	public final List<Map<String, Object>> traces = new ArrayList<Map<String, Object>>();
	/** what the version check answers */
	public int version = 1;
	public boolean enforce;
	/** SMS codes sent (and printed, as none can be sent), by the number's digits */
	public final Map<String, String> codes = new HashMap<String, String>();
	/** address-book entries by id: userId, contactName, contactTele (digits), invited */
	public final Map<Integer, Map<String, Object>> contacts = new LinkedHashMap<Integer, Map<String, Object>>();
	/** Weibo/QQ accounts ("platform:openId") to the user they log in as, and to the openIds of their followers there */
	public final Map<String, Integer> thirdUsers = new HashMap<String, Integer>();
	public final Map<String, Set<String>> thirdFollowers = new HashMap<String, Set<String>>();
	private int seq;

	public Store() {
		files.put(DEFAULT_IMG, png(48, (x, y) -> 0xc8d2dc));
	}

	/** A square PNG with the colour rgb gives each pixel. */
	static byte[] png(int size, IntBinaryOperator rgb) {
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				im.setRGB(x, y, rgb.applyAsInt(x, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public synchronized int nextId() {
		return ++seq;
	}

	public synchronized int addUser(String phone, String password, String nickname, String gender) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		int id = nextId();
		u.put("id", id);
		u.put("telephone", phone);
		u.put("password", password);
		u.put("nickname", nickname);
		u.put("gender", gender);
		u.put("lastRegIn", System.currentTimeMillis());
		users.put(id, u);
		return id;
	}

	/** A new activity of creator's, with no partners, invited numbers, images, comments or likes yet. */
	public synchronized Map<String, Object> addActivity(int id, int creator) {
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("id", id);
		a.put("createUserId", creator);
		a.put("gmtCreated", System.currentTimeMillis());
		a.put("partners", new LinkedHashMap<Integer, Integer>());
		a.put("invitedPhones", new ArrayList<String>());
		a.put("images", new ArrayList<Map<String, Object>>());
		a.put("comments", new ArrayList<Map<String, Object>>());
		a.put("likes", new LinkedHashSet<Integer>());
		activities.put(id, a);
		return a;
	}

	/** The user with this number, comparing digits only. */
	public synchronized Map<String, Object> userByPhone(String phone) {
		String d = digits(phone);
		for (Map<String, Object> u : users.values())
			if (!d.isEmpty() && d.equals(digits((String) u.get("telephone"))))
				return u;
		return null;
	}

	/** A copy of the user for replies, without the password; headImg falls back to headImgUrl. Null if unknown. */
	public synchronized Map<String, Object> userView(Object id) {
		Map<String, Object> u = users.get(id instanceof Number ? ((Number) id).intValue() : id);
		if (u == null)
			return null;
		Map<String, Object> v = new LinkedHashMap<String, Object>(u);
		v.remove("password");
		v.putIfAbsent("headImg", v.get("headImgUrl"));
		return v;
	}

	/** Stores uploaded bytes and returns the path they are served at by GET. */
	public synchronized String putFile(byte[] data, String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		String path = "/img/" + nextId() + (dot < 0 ? ".jpg" : fileName.substring(dot));
		files.put(path, data);
		return path;
	}

	/** Metres between two points given in degrees. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Metres between two records' latitude and longitude. */
	public static double distance(Map<String, Object> p, Map<String, Object> q) {
		return distance(num(p.get("latitude"), 0), num(p.get("longitude"), 0), num(q.get("latitude"), 0), num(q.get("longitude"), 0));
	}

	/** Puts loc's latitude and longitude into the record as numbers. */
	public static void place(Map<String, Object> record, Map<String, Object> loc) {
		record.put("latitude", num(loc.get("latitude"), 0));
		record.put("longitude", num(loc.get("longitude"), 0));
	}

	public static double num(Object o, double def) {
		try {
			return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** The trimmed, non-blank items of a comma-separated list. */
	public static List<String> split(String s) {
		List<String> out = new ArrayList<String>();
		for (String v : s == null ? new String[0] : s.split(","))
			if (!v.trim().isEmpty())
				out.add(v.trim());
		return out;
	}

	/** Trimmed and lower-cased, "" for null: how keywords and the names they search are compared. */
	public static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}
}
