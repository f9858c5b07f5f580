// Stand-in for the app server's account endpoints: register with an SMS code, log in, reset a password, bind a phone number.
package server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Accounts are keyed by phone number, compared by digits (the app sends "138-0000-0000" except on register).
 * No SMS can be sent here, so each code is printed to the log and kept in store.codes by the number's digits.
 * Logins answer the user with its password in the encrypted form that user_encrypt_login takes back.
 */
public class AccountApi {
	private static final Random RANDOM = new Random();

	static void register(Backend b) {
		Store s = b.store;
		Set<String> verified = new HashSet<String>();

		b.route("/user_register_get_auth", r -> s.userByPhone(r.str("telephone")) != null
				? Backend.reply(400, "该手机号已注册", null) : sendCode(s, r.str("telephone")));
		b.route("/user_register", r -> {
			String phone = Store.digits(r.str("telephone"));
			if (!checkCode(s, phone, r.str("authCode")))
				return Backend.reply(400, "验证码错误", null);
			if (s.userByPhone(phone) != null)
				return Backend.reply(400, "该手机号已注册", null);
			s.codes.remove(phone);
			return Backend.ok(s.addUser(phone, r.str("password"), r.str("nickname"), r.str("gender")));
		});
		b.route("/user_login", r -> {
			Map<String, Object> u = s.userByPhone(r.str("username"));
			return u == null || !String.valueOf(u.get("password")).equals(r.str("password"))
					? Backend.reply(400, "手机号或密码错误", null) : loggedIn(s, u);
		});
		// Takes the encrypted password that a login handed out, or the plain one that RegisterActivity stores.
		b.route("/user_encrypt_login", r -> {
			Map<String, Object> u = s.userByPhone(r.str("username"));
			String pw = u == null ? null : String.valueOf(u.get("password"));
			return pw == null || !(pw.equals(r.str("password")) || encrypt(pw).equals(r.str("password")))
					? Backend.reply(400, "手机号或密码错误", null) : loggedIn(s, u);
		});
		b.route("/user_auth_code", r -> s.userByPhone(r.str("telephone")) == null
				? Backend.reply(404, "该手机号未注册", null) : sendCode(s, r.str("telephone")));
		b.route("/user_auth", r -> {
			String phone = Store.digits(r.str("telephone"));
			if (!checkCode(s, phone, r.str("authCode")))
				return Backend.reply(400, "验证码错误", null);
			s.codes.remove(phone);
			verified.add(phone);
			return Backend.ok(null);
		});
		// No code is sent with the new password: only a number that passed user_auth may set one, once.
		b.route("/set_password", r -> {
			Map<String, Object> u = s.userByPhone(r.str("telephone"));
			if (u == null || !verified.remove(Store.digits(r.str("telephone"))))
				return Backend.reply(403, "请先验证手机号", null);
			u.put("password", r.str("password"));
			Map<String, Object> m = loggedIn(s, u);
			m.put("msg", "密码已重置");
			return m;
		});
		b.route("/user_bind_tel_get_auth", r -> {
			Map<String, Object> u = s.userByPhone(r.str("telephone"));
			return u != null && !u.get("id").equals(r.userId()) ? Backend.reply(400, "该手机号已被其他账号绑定", null)
					: s.users.containsKey(r.userId()) ? sendCode(s, r.str("telephone")) : Backend.reply(404, "用户不存在", null);
		});
		b.route("/user_bind_tel_auth", r -> {
			String phone = Store.digits(r.str("telephone"));
			Map<String, Object> u = s.users.get(r.userId());
			if (u == null || !checkCode(s, phone, r.str("authCode")))
				return Backend.reply(400, "验证码错误", null);
			s.codes.remove(phone);
			u.put("telephone", phone);
			return Backend.reply(200, "绑定成功", null);
		});
	}

	private static Map<String, Object> sendCode(Store s, String telephone) {
		String phone = Store.digits(telephone), code = String.format("%06d", RANDOM.nextInt(1000000));
		s.codes.put(phone, code);
		System.out.println("SMS to " + phone + ": verification code " + code);
		return Backend.reply(200, "验证码已发送", null);
	}

	private static boolean checkCode(Store s, String phone, String code) {
		return code != null && code.trim().equals(s.codes.get(phone));
	}

	private static Map<String, Object> loggedIn(Store s, Map<String, Object> u) {
		u.put("lastRegIn", System.currentTimeMillis());
		Map<String, Object> v = s.userView(u.get("id"));
		v.put("password", encrypt(String.valueOf(u.get("password"))));
		return Backend.reply(200, "登录成功", v);
	}

	static String encrypt(String password) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
