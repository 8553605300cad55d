package com.welsavik.util;

/**
 * Luhn mod N check character over the alphanumeric alphabet 0-9A-Z (N = 36), the characters a
 * serial number may hold. Letters are compared upper-cased; any other character fails.
 */
public class LuhnModN {

	private static final String CODE_POINTS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * True when the last character is the check character of the characters before it.
	 */
	public boolean validateCheckCharacter(String input) {
		String upper = input.toUpperCase();
		int n = CODE_POINTS.length();
		int factor = 1;
		int sum = 0;
		// Starting from the right, the check character itself has factor 1.
		for (int i = upper.length() - 1; i >= 0; i--) {
			int codePoint = CODE_POINTS.indexOf(upper.charAt(i));
			if (codePoint < 0)
				return false;
			int addend = factor * codePoint;
			factor = (factor == 2) ? 1 : 2;
			addend = (addend / n) + (addend % n);
			sum += addend;
		}
		return (sum % n) == 0;
	}

}
