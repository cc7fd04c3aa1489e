package com.hs.frmwk.util;

public class StringUtils {
	/**
	 * Replaces each ${name} by the system property name. A placeholder whose property is not set,
	 * or one without its closing brace, stays as it is.
	 */
	public static String replaceByProperties(String text) {
		if( null == text ) return null;
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int start = text.indexOf("${");
		while( -1 != start ){
			int end = text.indexOf('}', start);
			if( -1 == end ) break;
			String value = System.getProperty(text.substring(start + 2, end));
			sb.append(text.substring(from, start));
			sb.append( (null == value) ? text.substring(start, end + 1) : value );
			from = end + 1;
			start = text.indexOf("${", from);
		}
		sb.append(text.substring(from));
		return sb.toString();
	}
}
