// Stand-in for the app server's per-user data sync: the uploaded address book and the activity counters.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class UserDataApi {

	static void register(Backend b) {
		Store s = b.store;
		// The whole book replaces the user's entries; userId -1 (nobody logged in) has none to keep.
		b.route("/syn_contact", r -> {
			s.contacts.values().removeIf(c -> c.get("userId").equals(r.userId()));
			return addContacts(s, r);
		});
		b.route("/user_contacts_updates", r -> addContacts(s, r));
		b.route("/user_contacts", r -> {
			int uid = r.userId();
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : s.contacts.values())
				if (c.get("userId").equals(uid))
					out.add(contact(s, c));
			return Backend.ok(out);
		});
		b.route("/user_interactive_info", r -> Backend.ok(counters(s, r.userId())));
	}

	/** Stores the posted [{contactName, contactTele}] as the user's entries, one per number. */
	static Object addContacts(Store s, Backend.Req r) throws Exception {
		int uid = r.userId();
		if (s.users.get(uid) == null)
			return Backend.ok(null);
		Object in = r.json("contacts");
		for (Map<String, Object> c : in instanceof List ? (List<Map<String, Object>>) in : new ArrayList<Map<String, Object>>()) {
			String tele = Store.digits((String) c.get("contactTele"));
			if (!tele.isEmpty() && s.contacts.values().stream().noneMatch(o -> o.get("userId").equals(uid) && o.get("contactTele").equals(tele))) {
				int id = s.nextId();
				c.put("id", id);
				c.put("userId", uid);
				c.put("contactTele", tele);
				s.contacts.put(id, c);
			}
		}
		return Backend.ok(null);
	}

	/** An entry as the app's Contact: status 10 followed, 1 a user to follow, 3 invited, 2 to invite. */
	static Map<String, Object> contact(Store s, Map<String, Object> c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(c);
		Map<String, Object> u = s.userByPhone((String) c.get("contactTele"));
		m.remove("invited");
		if (u != null) {
			m.put("contactUserId", u.get("id"));
			m.put("contactNickname", u.get("nickname"));
			m.put("status", PeopleApi.follows(s, (Integer) c.get("userId"), (Integer) u.get("id")) ? 10 : 1);
		} else
			m.put("status", Boolean.TRUE.equals(c.get("invited")) ? 3 : 2);
		return m;
	}

	/** The UserInteractiveInfo counters, counted from the activities the store holds. */
	static Map<String, Object> counters(Store s, int uid) {
		int create = 0, join = 0, invited = 0, positive = 0, positived = 0, comment = 0, commented = 0;
		for (Map<String, Object> a : s.activities.values()) {
			boolean mine = a.get("createUserId").equals(uid);
			create += mine ? 1 : 0;
			join += !mine && GroupApi.joined(a, uid) ? 1 : 0;
			invited += Integer.valueOf(0).equals(GroupApi.partners(a).get(uid)) ? 1 : 0;
			Set<Integer> likes = (Set<Integer>) a.get("likes");
			positive += likes.contains(uid) ? 1 : 0;
			positived += mine ? likes.size() : 0;
			for (Map<String, Object> c : (List<Map<String, Object>>) a.get("comments")) {
				boolean by = Integer.valueOf(uid).equals(c.get("userId"));
				comment += by ? 1 : 0;
				commented += mine && !by ? 1 : 0;
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("createCount", create);
		m.put("joinCount", join);
		m.put("createAndJoinTotal", create + join);
		m.put("positive", positive);
		m.put("positived", positived);
		m.put("positiveTotalCount", positive + positived);
		m.put("comment", comment);
		m.put("commented", commented);
		m.put("commentsTotalCount", comment + commented);
		m.put("invitedCount", invited);
		return m;
	}
}
