/*
 * Checks whether a string parses as an int or a long; null, blanks, decimals and out-of-range
 * values give false.
 */
package co.evrato.mercury.tools;

public class DigitTools {

	public static boolean isInteger(String input) {
		try {
			Integer.valueOf(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isLong(String input) {
		try {
			Long.valueOf(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
