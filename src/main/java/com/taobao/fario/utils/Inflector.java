/*
 * Converts camel-case words to lowercase underscore form through one shared instance.
 */
package com.taobao.fario.utils;

import java.util.Locale;

/**
 * 驼峰命名转下划线命名，如 progressBarBlack -> progress_bar_black
 */
public class Inflector {
	private static final Inflector instance = new Inflector();

	public static Inflector getInstance() {
		return instance;
	}

	public String underscore(String camelCasedWord) {
		// Acronym runs split first: "HTMLParser" gives "HTML_Parser", then "html_parser"; hyphens
		// also become underscores.
		return camelCasedWord.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
				.replaceAll("([a-z\\d])([A-Z])", "$1_$2").replace('-', '_').toLowerCase(Locale.ENGLISH);
	}
}
