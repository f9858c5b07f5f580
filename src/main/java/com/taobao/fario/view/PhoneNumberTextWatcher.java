/*
 * Regroups the edited phone number as xxx-xxxx-xxxx after each change.
 */
package com.taobao.fario.view;

import android.text.Editable;

/**
 * 手机号格式化为xxx-xxxx-xxxx
 */
public class PhoneNumberTextWatcher extends TextWatcherAdapter {

	@Override
	public void afterTextChanged(Editable s) {
		String digits = s.toString().replace("-", "");
		StringBuilder sb = new StringBuilder(digits);
		if (digits.length() > 7) {
			// Inserting at 7 before 3 keeps both offsets right: "12345678" becomes "123-4567-8".
			sb.insert(7, '-');
		}
		if (digits.length() > 3) {
			sb.insert(3, '-');
		}
		if (!sb.toString().equals(s.toString())) {
			s.replace(0, s.length(), sb);
		}
	}
}
