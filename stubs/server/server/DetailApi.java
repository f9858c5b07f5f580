// Stand-in for the app server's endpoints of one activity: detail, comments, likes, joining, partners and photos.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class DetailApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("/group_other_act_detail", r -> withAct(s, r, a -> detail(s, a, num(r, "currentUserId"))));
		b.route("/group_act_comments", r -> withAct(s, r, a -> Backend.ok(Backend.page(comments(a, num(r, "currentUserId")), r))));
		b.route("/group_add_comment", r -> withAct(s, r, a -> {
			Map<String, Object> u = s.userView(r.userId());
			if (u == null || r.str("content") == null || r.str("content").trim().isEmpty())
				return Backend.reply(400, "评论失败", null);
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("id", s.nextId());
			c.put("activityId", a.get("id"));
			c.put("userId", u.get("id"));
			c.put("nickName", u.get("nickname"));
			c.put("headImg", u.get("headImg"));
			c.put("gender", u.get("gender"));
			c.put("content", r.str("content"));
			c.put("gmtCreated", System.currentTimeMillis());
			if (r.str("replyToUserId") != null) {
				c.put("replyToUserId", num(r, "replyToUserId"));
				c.put("replyToNickName", r.str("replyToNickName"));
			}
			c.put("visibleLevel", "false".equals(r.str("isPublic")) ? 1 : 0);
			((List<Map<String, Object>>) a.get("comments")).add(c);
			MessageApi.comment(s, a, c);
			return Backend.ok(c.get("id"));
		}));
		b.route("/group_positive_activity", r -> withAct(s, r, a -> {
			if (!((Set<Integer>) a.get("likes")).add(r.userId()))
				return Backend.reply(409, "您已经赞过该结伴！", null);
			MessageApi.byUser(s, a, r.userId(), 4);
			return Backend.reply(200, "赞成功", null);
		}));
		b.route("/group_join_activity", r -> withAct(s, r, a -> {
			if (s.users.get(r.userId()) == null || r.userId() == (Integer) a.get("createUserId"))
				return Backend.reply(400, "不能加入", null);
			GroupApi.partners(a).put(r.userId(), 1);
			MessageApi.byUser(s, a, r.userId(), 3);
			return Backend.ok(null);
		}));
		b.route("/group_quit_activity", r -> withAct(s, r, a -> r.userId() != (Integer) a.get("createUserId")
				&& GroupApi.joined(a, r.userId()) && GroupApi.partners(a).remove(r.userId()) != null
				? Backend.ok(null) : Backend.reply(400, "您未参加该结伴", null)));
		b.route("/group_add_pateners", r -> withAct(s, r, a -> {
			List<Integer> ids = new ArrayList<Integer>();
			for (String id : Store.split(r.str("partners")))
				ids.add((int) Store.num(id, 0));
			GroupApi.invite(s, a, GroupApi.partners(a), ids, r.str("phoneNos"));
			return Backend.ok(null);
		}));
		b.route("/group_photo_upload", r -> withAct(s, r, a -> {
			byte[] data = r.files.get("pic");
			if (data == null || s.users.get(r.userId()) == null)
				return Backend.reply(400, "上传失败", null);
			String url = b.host() + s.putFile(data, r.str("pic"));
			Map<String, Object> img = new LinkedHashMap<String, Object>();
			img.put("id", s.nextId());
			img.put("userId", r.userId());
			img.put("imageUrl", url);
			img.put("originalImageUrl", url);
			GroupApi.images(a).add(img);
			MessageApi.followed(s, a, r.userId(), url);
			return Backend.reply(200, url, url);
		}));
		b.route("/group_images", r -> withAct(s, r, a -> {
			Map<String, Object> page = Backend.page(GroupApi.images(a), r);
			page.put("type", String.valueOf(a.get("createUserId")));
			return Backend.ok(page);
		}));
		b.route("/group_delete_image", r -> withAct(s, r, a -> {
			int uid = num(r, "currentUserId"), id = num(r, "imageId");
			for (Map<String, Object> img : GroupApi.images(a))
				if ((Integer) img.get("id") == id) {
					if (uid != (Integer) img.get("userId") && uid != (Integer) a.get("createUserId"))
						return Backend.reply(403, "您没有权限删除该图片!", null);
					GroupApi.images(a).remove(img);
					s.files.remove(((String) img.get("originalImageUrl")).substring(b.host().length()));
					return Backend.ok("图片已删除");
				}
			return Backend.reply(404, "图片不存在", null);
		}));
		b.route("/group_pateners", r -> withAct(s, r, a -> {
			String kw = Store.lower(r.str("keyword"));
			List<Map<String, Object>> rows = GroupApi.partnerRows(s, a);
			rows.removeIf(u -> !String.valueOf(u.get("nickname")).toLowerCase().contains(kw));
			return Backend.ok(Backend.page(rows, r));
		}));
	}

	interface ActHandler {
		Object handle(Map<String, Object> a) throws Exception;
	}

	/** Runs h on the activity named by activityId, answering 404 when there is none. */
	static Object withAct(Store s, Backend.Req r, ActHandler h) throws Exception {
		ThirdApi.feedback(s, num(r, "activityId"));
		Map<String, Object> a = s.activities.get(num(r, "activityId"));
		return a == null ? Backend.reply(404, "结伴不存在", null) : h.handle(a);
	}

	static int num(Backend.Req r, String k) {
		return r.num(k, -1);
	}

	/** The comments uid may read, newest first: public ones, and private ones uid wrote, receives or hosts. */
	static List<Map<String, Object>> comments(Map<String, Object> a, int uid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : (List<Map<String, Object>>) a.get("comments"))
			if ((Integer) c.get("visibleLevel") == 0 || Integer.valueOf(uid).equals(c.get("userId"))
					|| Integer.valueOf(uid).equals(c.get("replyToUserId")) || uid == (Integer) a.get("createUserId"))
				out.add(0, c);
		return out;
	}

	/** The activity as ActDetail reads it, for the asking user. */
	static Object detail(Store s, Map<String, Object> a, int uid) {
		if (!GroupApi.visible(a, uid))
			return Backend.reply(403, "该结伴仅对参与者可见", null);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id", "subject", "place", "startDate", "endDate", "contactTel", "visibleLevel", "latitude", "longitude", "createUserId" })
			m.put(k, a.get(k));
		m.put("detail", a.get("detail") == null ? "" : a.get("detail"));
		m.put("createUser", s.userView(a.get("createUserId")));
		List<Map<String, Object>> partner = GroupApi.partnerRows(s, a);
		partner.removeIf(u -> u.get("id").equals(a.get("createUserId")));
		m.put("partner", partner);
		m.put("partnerCount", partner.size());
		List<String> thumbs = new ArrayList<String>(), originals = new ArrayList<String>();
		for (Map<String, Object> img : GroupApi.images(a)) {
			thumbs.add((String) img.get("imageUrl"));
			originals.add((String) img.get("originalImageUrl"));
		}
		m.put("images", thumbs);
		m.put("originalImages", originals);
		Set<Integer> likes = (Set<Integer>) a.get("likes");
		m.put("positived", likes.contains(uid));
		m.put("positiveCount", likes.size());
		List<Map<String, Object>> comments = comments(a, uid);
		m.put("commentCount", comments.size());
		m.put("comments", Backend.page(comments, 0, 10).get("results"));
		return Backend.ok(m);
	}
}
