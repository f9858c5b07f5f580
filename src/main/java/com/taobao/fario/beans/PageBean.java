package com.taobao.fario.beans;

import java.util.List;

/**
 * One page of a list reply: count is the server's total, index the offset of the next page, type
 * an extra value the endpoint sends as text.
 */
public class PageBean<T> {
	private int count;
	private int index;
	private String type;
	private List<T> results;

	public int getCount() {
		return count;
	}

	public int getIndex() {
		return index;
	}

	public String getType() {
		return type;
	}

	public List<T> getResults() {
		return results;
	}
}
