/*
 * Converts a command id to its fixed four-character wire text and back. format pads with zeros,
 * and parse accepts exactly four digit characters.
 */
package com.hs.frmwk.hnet;

/**
 * Command ids travel as four decimal digits: 7 is "0007".
 */
public class CommandIdFormatter {
	public static String format(int commandId) {
		if( (commandId < 0) || (commandId > 9999) )
			throw new NumberFormatException("Command id out of range: " + commandId);
		// Prepending three zeros and keeping the last four characters pads any id from 0 to 9999:
		// 42 becomes "00042", then "0042".
		String digits = "000" + commandId;
		return digits.substring(digits.length() - 4);
	}

	public static int parse(String text) {
		if( (null == text) || (4 != text.length()) )
			throw new NumberFormatException("Command id is not 4 digits: " + text);
		for( int i = 0; i < 4; i++ ){
			if( !Character.isDigit(text.charAt(i)) )
				throw new NumberFormatException("Command id is not 4 digits: " + text);
		}
		return Integer.parseInt(text);
	}
}
