package com.belbelio.debug.trace.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for formatting text
 */
public class TextHelper {

	/**
	 * Split text at newlines and wrap each line to at most max_chars_per_line characters
	 */
	public static String[] splitText(final String text, final int max_chars_per_line) {
		String[] newlines = splitNewLines(text);
		ArrayList<String> lines = new ArrayList<String>();
		for(String item: newlines) {
			String tmp = item;
			// max_chars_per_line must be at least 1, or tmp never gets shorter. For example, a
			// 10-char line with max 4 gives pieces of 4, 4 and 2.
			while(tmp.length() > max_chars_per_line) {
				String sub = tmp.substring(0, max_chars_per_line);
				lines.add(sub);
				tmp = tmp.substring(max_chars_per_line);
			}
			lines.add(tmp);
		}
		return lines.toArray(new String[0]); 
	}
	
	private static String[] splitNewLines(String text) {
		List<String> results = new ArrayList<String>();
		results.add(text);
		for (String expr : NEWLINES) {
			results = splitter(results, expr);
		}
		return results.toArray(new String[results.size()]);
	}
	
	/**
	 * execute regex expression on list of data returns new list with results
	 * @param data
	 * @param expression
	 * @return
	 */
	private static List<String> splitter(List<String> data, String expression) {
		ArrayList<String> results = new ArrayList<String>();
		for (String value : data) {
			// String.split drops trailing empty strings, so a trailing line break yields no empty
			// last line.
			for (String split : value.split(expression)) {
				results.add(split);
			}
		}
		return results;
	}

	/**
	 * "\r?\n" is applied first so CRLF counts as one break. A lone "\r" is split afterwards.
	 */
	static private final String NEWLINES[] = { "\\r?\\n", "\\r" };
}
