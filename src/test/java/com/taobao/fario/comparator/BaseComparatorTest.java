/*
 * Sorts two lists that mix Chinese and Latin names, one with BaseComparator over UserInfo
 * nicknames and one with Contact's own compareTo, and checks the order each list's toString
 * prints.
 */
package com.taobao.fario.comparator;

import static org.junit.Assert.assertEquals;

import com.taobao.fario.beans.Contact;
import com.taobao.fario.beans.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** BaseComparator orders names by their toneless pinyin, Latin letters case-blind, as the people lists sort. */
public class BaseComparatorTest {

	@Test
	public void sortsNicknamesAndContactsByPinyin() {
		List<UserInfo> users = new ArrayList<UserInfo>();
		for (String name : new String[] { "张三", "Bob", "李四", "阿明" }) {
			UserInfo u = new UserInfo();
			u.setNickname(name);
			users.add(u);
		}
		// UserRelationActivity: relationAdapter.sort(new BaseComparator<UserInfo>())
		Collections.sort(users, new BaseComparator<UserInfo>());
		assertEquals("[阿明, Bob, 李四, 张三]", users.toString());

		// AddParticipantActivity: Collections.sort(contactList), Contact.compareTo
		List<Contact> contacts = new ArrayList<Contact>();
		for (String name : new String[] { "周六", "adam", "陈七" }) {
			Contact c = new Contact();
			c.setContactName(name);
			contacts.add(c);
		}
		Collections.sort(contacts);
		// The lower-case adam still heads the list, and both assertions rely on each bean's
		// toString printing only its name.
		assertEquals(Arrays.asList("adam", "陈七", "周六").toString(), contacts.toString());
	}
}
