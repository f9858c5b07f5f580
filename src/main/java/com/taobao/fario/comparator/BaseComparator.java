/*
 * Orders objects by the tone-free pinyin form of their toString() text, compared as plain strings.
 */
package com.taobao.fario.comparator;

import com.taobao.fario.utils.PinyinUtils;

import java.util.Comparator;

public class BaseComparator<T> implements Comparator<T>{

	@Override
	public int compare(T obj1, T obj2) {
		return PinyinUtils.getWithoutTone(obj1.toString()).compareTo(
				PinyinUtils.getWithoutTone(obj2.toString()));
	}

}
