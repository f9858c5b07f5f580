package com.taobao.fario.persistent;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.taobao.fario.R;
import com.taobao.fario.beans.Contact;
import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.connection.action.ClientRequest;
import com.taobao.fario.db.UserContactDao;
import com.taobao.fario.db.UserContactDaoImpl;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;
import com.taobao.fario.utils.StringUtils;
import com.taobao.fario.utils.ThreadPoolUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 手机通讯录同步：上传通讯录，再从服务器取回该用户的联系人（含状态）存入 user_contact.db。
 * 网络请求都在线程池中进行。
 */
public class ContactPersistent {
	private Context context;
	private UserInfo userInfo;

	public ContactPersistent(Context context, UserInfo userInfo) {
		this.context = context.getApplicationContext();
		this.userInfo = userInfo;
	}

	/**
	 * 上传整个通讯录
	 */
	public void synContact() {
		sync(R.string.syn_contact, false);
	}

	/**
	 * 通讯录有变化：只上传本地联系人表中还没有的号码
	 */
	public void updates() {
		sync(R.string.user_contacts_updates, true);
	}

	/**
	 * 没有登录用户：解除本机通讯录与用户的绑定（userId 为 -1，通讯录为空）
	 */
	public void unRegSysContact() {
		ThreadPoolUtils.execute2(new Runnable() {
			@Override
			public void run() {
				upload(R.string.syn_contact, new JSONArray());
			}
		});
	}

	private void sync(final int path, final boolean onlyNew) {
		ThreadPoolUtils.execute2(new Runnable() {
			@Override
			public void run() {
				try {
					int userId = userInfo.getId();
					UserContactDao dao = UserContactDaoImpl.getUserContactDao(context);
					Set<String> known = new HashSet<String>();
					if (onlyNew)
						known.addAll(dao.contactTeles(userId));
					JSONArray contacts = readPhoneContacts(known);
					if (onlyNew && contacts.length() == 0)
						return;
					upload(path, contacts);

					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("userId", userId);
					String result = ClientRequest.httpPost(context.getString(R.string.user_contacts), params);
					List<Contact> list = new ParseJson(result, Contact.class).readValue(List.class);
					if (list != null) {
						// Rows with a repeated number are all dropped, then the server's list
						// is stored again by record id.
						dao.cleanDupData(userId);
						dao.save(list);
					}
				} catch (Exception e) {
					ErrorHandlerUtils.handle(e);
				}
			}
		});
	}

	private void upload(int path, JSONArray contacts) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userInfo.getId());
		params.put("contacts", contacts.toString());
		ClientRequest.httpPost(context.getString(path), params);
	}

	/**
	 * [{"contactName":…, "contactTele":…}] of the phone book, numbers normalised, without the
	 * numbers in known (which it fills).
	 */
	private JSONArray readPhoneContacts(Set<String> known) throws Exception {
		JSONArray contacts = new JSONArray();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor == null)
			return contacts;
		try {
			while (cursor.moveToNext()) {
				String tele = cursor.getString(1);
				if (tele == null)
					continue;
				tele = StringUtils.TeleUtils(tele);
				if (known.add(tele)) {
					JSONObject contact = new JSONObject();
					contact.put("contactName", cursor.getString(0));
					contact.put("contactTele", tele);
					contacts.put(contact);
				}
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}
}
