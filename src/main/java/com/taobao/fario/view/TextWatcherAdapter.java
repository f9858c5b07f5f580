/*
 * No-op TextWatcher, so subclasses such as PhoneNumberTextWatcher override only the callback they
 * need.
 */
package com.taobao.fario.view;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher的空实现，只需覆盖用到的方法
 */
public class TextWatcherAdapter implements TextWatcher {

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
	}
}
