// Stand-in for the app server's Weibo/QQ account endpoints (third_user_login, third_user_relation) and the activity that holds feedback.
package server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ThirdApi {
	/** the activity the settings screen posts feedback to as comments (its id as the app sends it) */
	static final int FEEDBACK = 0xd07a;

	static void register(Backend b) {
		Store s = b.store;
		// userId > 0 links the account to that user; otherwise the account's user logs in, made on first use.
		b.route("/third_user_login", r -> {
			String key = r.str("platform") + ":" + r.str("openId");
			int bind = r.num("userId", -1);
			if (r.str("openId") == null || r.str("openId").isEmpty())
				return Backend.reply(400, "授权失败", null);
			if (bind > 0) {
				if (!s.users.containsKey(bind))
					return Backend.reply(404, "用户不存在", null);
				s.thirdUsers.put(key, bind);
			} else if (!s.thirdUsers.containsKey(key)) {
				int id = s.addUser(null, null, r.str("nickname"), r.str("gender"));
				s.users.get(id).put("headImgUrl", r.str("headImgUrl"));
				s.thirdUsers.put(key, id);
			}
			follow(s, key);
			return Backend.ok(s.userView(s.thirdUsers.get(key)));
		});
		b.route("/third_user_relation", r -> {
			String key = r.str("platform") + ":" + r.str("openId");
			s.thirdFollowers.put(key, new HashSet<String>(Store.split(r.str("followOpenIds"))));
			follow(s, key);
			return Backend.ok(null);
		});
	}

	/** Adds the feedback activity to the store when id names it and it is not there yet (it is made on first use). */
	static void feedback(Store s, int id) {
		if (id != FEEDBACK || s.activities.containsKey(id))
			return;
		Map<String, Object> a = s.addActivity(FEEDBACK, -1);
		a.put("subject", "意见反馈");
		a.put("visibleLevel", 1);
		a.put("latitude", 0.0);
		a.put("longitude", 0.0);
	}

	/** Makes the follows the recorded follower lists give between known users, for the pairs that involve this account. */
	static void follow(Store s, String key) {
		String platform = key.substring(0, key.indexOf(':') + 1), openId = key.substring(platform.length());
		for (Map.Entry<String, Set<String>> e : s.thirdFollowers.entrySet()) {
			Integer followed = s.thirdUsers.get(e.getKey());
			if (followed != null && e.getKey().startsWith(platform))
				for (String f : e.getValue()) {
					Integer follower = s.thirdUsers.get(platform + f);
					if (follower != null && !follower.equals(followed) && (e.getKey().equals(key) || f.equals(openId)))
						s.follows.computeIfAbsent(follower, k -> new HashSet<Integer>()).add(followed);
				}
		}
	}
}
