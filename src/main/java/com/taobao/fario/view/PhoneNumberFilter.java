/*
 * Input filter that keeps only digits and hyphens from each inserted text.
 */
package com.taobao.fario.view;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 手机号输入过滤：只允许数字和PhoneNumberTextWatcher插入的"-"
 */
public class PhoneNumberFilter implements InputFilter {

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isDigit(c) || c == '-') {
				sb.append(c);
			}
		}
		// null accepts the edit as is; otherwise the stripped text replaces it, so typing "13a8"
		// enters "138".
		return sb.length() == end - start ? null : sb;
	}
}
