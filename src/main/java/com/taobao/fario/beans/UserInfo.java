/*
 * Models a user profile on top of BaseModel, mostly with plain getters and setters, plus a few
 * getters that derive display values instead of returning the stored field. A single static
 * currentUser, set through setCurrentUser, marks the logged-in user. isLogin, getCurrentUserId,
 * isFullInfo and getGender all read it, so their results change once it is set or cleared. Gender
 * passes from getGender to identifyGender, which isBoy, isGirl, isMale, getCall and the
 * default-photo getters build on. Several derived getters carry @JsonIgnore so Jackson leaves them
 * out when serializing.
 */
package com.taobao.fario.beans;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.fario.R;
import com.taobao.fario.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserInfo extends BaseModel {
	private String nickname;
	private String headImgUrl;
	private String originalHeadImgUrl;
	private String headImg;
	private Date lastRegIn;
	private String gender;
	private String interest;
	private String password;
	private String telephone;
	private String serialNumber;
	private String signature;
	private String subjectImgUrl;
	private Date birthday;
	private String cityName;
	private String profession;
	private double distance;
	private int status;
	private int state;

	@Override
	public String toString() {
		// Returns the nickname alone, which is null until setNickname is called.
		return nickname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(String gender) {
		this.gender = gender;

	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getSubjectImgUrl() {
		return subjectImgUrl;
	}

	public void setSubjectImgUrl(String subjectImgUrl) {
		this.subjectImgUrl = subjectImgUrl;
	}

	public Date getLastRegIn() {
		return lastRegIn;
	}

	public void setLastRegIn(Date lastRegIn) {
		this.lastRegIn = lastRegIn;
	}

	public String getOriginalHeadImgUrl() {
		return originalHeadImgUrl;
	}

	public void setOriginalHeadImgUrl(String originalHeadImgUrl) {
		this.originalHeadImgUrl = originalHeadImgUrl;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	@JsonIgnore
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	
	/**
	 * Index 0 is the only value identifyGender counts as 1; getGender uses both entries to decide
	 * whether a stored gender is recognised.
	 */
	public static final String[] GENDERS = { "男", "女" };

	public String getSignature() {
		// Writes the empty string back into the field, so later reads see "" rather than null.
		if (signature == null)
			signature = "";
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getCityName() {
		// A null or empty name yields the fixed default city; otherwise every occurrence of the
		// suffix character is removed, so "杭州市" becomes "杭州", and a name made only of that
		// character comes back empty.
		return TextUtils.isEmpty(cityName) ? "杭州" : cityName.replaceAll("市", "");
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	@JsonIgnore
	public String getBirthdayStr() {
		// Joins the results of StringUtils.year and StringUtils.date2Constellation with one space,
		// or gives "" when there is no birthday.
		return (getBirthday() != null ? StringUtils.year(getBirthday()) + " " + StringUtils.date2Constellation(getBirthday()) : "");
	}

	/**
	 * Shared by all instances: it is built from the format string of the first Context passed to
	 * getAge and reused afterwards, whatever Context later calls supply.
	 */
	private static SimpleDateFormat sdf = null;
	private static final int USER_AGE_DISPLAY_FORMAT = R.string.user_age_display_format;

	/**
	 * Formats the birthday with the resource pattern rather than computing a number of years, and
	 * falls back to the default age string when no birthday is set.
	 */
	@JsonIgnore
	public String getAge(Context context) {
		if (null == birthday)
			return context.getString(R.string.default_user_age);
		if (null == sdf) {
			sdf = new SimpleDateFormat(context.getString(USER_AGE_DISPLAY_FORMAT));
		}
		return sdf.format(birthday);
	}

	@JsonIgnore
	public int getDefaultPhoto() {
		return isBoy() ? R.drawable.user_default_photo_boy_new : R.drawable.user_default_photo_girl_new;
	}

	/**
	 * Returns the same drawable as getDefaultPhoto; both follow isBoy, so any resolved gender
	 * other than GENDERS[0] gives the girl drawable.
	 */
	@JsonIgnore
	public int getDefaultGender() {
		return isBoy() ? R.drawable.user_default_photo_boy_new : R.drawable.user_default_photo_girl_new;
	}

	public boolean isBoy() {
		return identifyGender() == 1;
	}

	public boolean isGirl() {
		// True for every user isBoy rejects, including one whose resolved gender is null or
		// unrecognised.
		return !isBoy();
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	/**
	 * The logged-in user for the whole process; null means logged out, and setCurrentUser stores
	 * the reference it is given.
	 */
	private static UserInfo currentUser;

	public static UserInfo getCurrentUser() {
		return currentUser;
	}

	public static int getCurrentUserId() {
		// -1 stands for "no logged-in user".
		return isLogin() ? currentUser.getId() : -1;
	}

	public static int getUserId(Context context) {
		// Ignores the context and returns -1 in every case.
		return -1;
	}

	public static void setCurrentUser(UserInfo userInfo) {
		currentUser = userInfo;
	}

	public static boolean isLogin() {
		return getCurrentUser() != null;
	}

	public String getCall() {
		return identifyGender() == 1 ? "哥" : "妹";
	}

	public int identifyGender() {
		// Goes through getGender, so the substitution for other users applies here; any value
		// other than GENDERS[0], null included, maps to 0.
		return GENDERS[0].equals(getGender()) ? 1 : 0;
	}

	// 其他用户未设置性别时，视为当前用户的异性
	public String getGender() {
		// Substitution happens only when someone is logged in and this object's id differs from
		// the current user's; two null ids count as the same user. Because the current user
		// matches itself, the nested getCurrentUser().getGender() call returns its raw field
		// without recursing. Example: current user GENDERS[1], this user null, result GENDERS[0];
		// if the current user's own gender is unset, result GENDERS[1].
		if (getCurrentUser() != null && !(getId() == null ? getCurrentUser().getId() == null : getId().equals(getCurrentUser().getId()))) {
			if (!GENDERS[0].equals(gender) && !GENDERS[1].equals(gender)) {
				// An unrecognised gender is mapped to the opposite of the current user's.
				return GENDERS[1].equals(getCurrentUser().getGender()) ? GENDERS[0] : GENDERS[1];
			}
		}
		return gender;
	}

	public boolean isMale() {
		return identifyGender() == 1;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double dis) {
		this.distance = dis;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public static boolean isFullInfo() {
		if (isLogin()) {
			UserInfo userInfo = getCurrentUser();
			// getCityName replaces an empty city with the default, so the city check fails only
			// when the stored name is nothing but the stripped suffix.
			if (userInfo.getBirthday() != null && !TextUtils.isEmpty(userInfo.getInterest()) && !TextUtils.isEmpty(userInfo.getProfession()) && !TextUtils.isEmpty(userInfo.getSignature()) && !TextUtils.isEmpty(userInfo.getCityName()))
				return true;
		}
		return false;
	}
}
