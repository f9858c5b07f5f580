/*
 * Builds an ActDetail from an activity-detail response. The result is null when the response code
 * is not 200. On 200 the bean is created first and then filled from the "result" object, including
 * its creator, partner list, paired image lists and comments. Because the bean exists before
 * parsing, a JSONException part way through is reported and the partly filled bean is returned
 * rather than null.
 */
package com.taobao.fario.utils;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.group.ActDetail;
import com.taobao.fario.beans.group.ActivityComment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToObjectUtil {
	public static ActDetail parseJsonToActDetail(String json) {
		ActDetail group = null;
		try {
			JSONObject responseJson = new JSONObject(json);
			int code = responseJson.getInt("code");
			if (code == 200) {
				group = new ActDetail();
				JSONObject groupJson = responseJson.getJSONObject("result");
				group.setId(groupJson.getInt("id"));
				group.setSubject(groupJson.getString("subject"));
				group.setPlace(groupJson.getString("place"));
				// startDate and endDate are optional: if either is missing or not a number, it is
				// left unset instead of failing the parse.
				try {
					group.setStartDate(new Date(groupJson.getLong("startDate")));
				} catch (Exception e) {
				}
				try {
					group.setEndDate(new Date(groupJson.getLong("endDate")));
				} catch (Exception e) {
				}
				
				group.setDetail(groupJson.getString("detail"));
				group.setContactTel(groupJson.getString("contactTel"));
				group.setCommentCount(groupJson.getInt("commentCount"));
				group.setPositiveCount(groupJson.getInt("positiveCount"));
				// visibleLevel is narrowed to a byte, so values outside -128..127 wrap.
				group.setVisibleLevel((byte) groupJson.getInt("visibleLevel"));
				group.setCreateUserId(groupJson.getInt("createUserId"));
				UserInfo createUser = new UserInfo();
				JSONObject userJson = groupJson.getJSONObject("createUser");
				createUser.setId(userJson.getInt("id"));
				createUser.setNickname(userJson.getString("nickname"));
				createUser.setHeadImg(userJson.getString("headImg"));
				createUser.setHeadImgUrl(userJson.getString("headImgUrl"));
				group.setCreateUser(createUser);

				List<UserInfo> partners = new ArrayList<UserInfo>();
				JSONArray partnerJson = groupJson.getJSONArray("partner");
				for (int i = 0; i < partnerJson.length(); i++) {
					JSONObject obj = partnerJson.getJSONObject(i);
					// Partners carry only an id and a head image; the other UserInfo fields stay
					// unset.
					UserInfo partner = new UserInfo();
					partner.setId(obj.getInt("id"));
					partner.setHeadImg(obj.getString("headImg"));
					partners.add(partner);
				}
				group.setPartner(partners);
				List<String> images = new ArrayList<String>();
				List<String> originalImages = new ArrayList<String>();
				JSONArray originalImagesJsonArray = groupJson.getJSONArray("originalImages");
				JSONArray imgsJsonArray = groupJson.getJSONArray("images");
				// The two image arrays are paired by index and the loop follows images, so
				// originalImages must have at least as many entries or the parse throws.
				for (int i = 0; i < imgsJsonArray.length(); i++) {
					images.add(imgsJsonArray.get(i).toString());
					originalImages.add(originalImagesJsonArray.get(i).toString());
				}
				group.setImages(images);
				group.setOriginalImages(originalImages);
				List<ActivityComment> comments = new ArrayList<ActivityComment>();
				JSONArray commentsJsonArray = groupJson.getJSONArray("comments");
				for (int i = 0; i < commentsJsonArray.length(); i++) {
					ActivityComment comment = new ActivityComment();
					JSONObject obj = commentsJsonArray.getJSONObject(i);
					comment.setContent(obj.getString("content"));
					// gmtCreated is read as epoch milliseconds and, unlike the activity dates, is
					// required.
					comment.setGmtCreated(new Date(obj.getLong("gmtCreated")));
					comment.setNickName(obj.getString("nickName"));
					comment.setHeadImg(obj.getString("headImg"));

					comments.add(comment);
				}
				group.setComments(comments);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorHandlerUtils.handle(e);
		}

		return group;
	}
}
