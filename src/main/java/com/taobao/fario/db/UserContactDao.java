/*
 * Declares the contact storage contract: open and close around use, queries by user id, and
 * saving, updating and checking Contact records.
 */
package com.taobao.fario.db;

import com.taobao.fario.beans.Contact;

import java.util.List;

public interface UserContactDao {

	public void open();

	public void close();

	public List<String> contactTeles(int userId);

	public void save(Contact contact);

	public void update(Contact contact);

	public void save(List<Contact> contacts);

	public List<Contact> contacts(int userId);
	
	public void updateStatus(Contact contact,int status);
	
	public boolean exist(Contact contact);
	
	public void cleanDupData(int userId);
	
	public void insert(Contact contact);

}
