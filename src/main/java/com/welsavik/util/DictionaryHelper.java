/*
 * Converts loosely typed values into primitive int and long. Null, and any type the methods don't
 * handle, yields zero, while a String is parsed and so throws NumberFormatException when it isn't
 * a plain decimal number.
 */
package com.welsavik.util;

public class DictionaryHelper {

	/*
	 * === CLASS METHODS ================================================================================================================================================================
	 */

	public static int objToInt(Object o) {
		int val = 0;
		if (o == null)
			return 0;
		// Only Integer and String are converted. A Long, Double or other object falls through and
		// returns the initial 0, so a Long of 5 gives 0 here.
		if (o instanceof Integer)
			val = (Integer) o;
		else if (o instanceof String)
			val = Integer.parseInt((String) o);
		return val;
	}

	public static long objToLong(Object o) {
		Number val = 0l;
		if (o == null)
			return 0;
		// Integer is widened, Long is unboxed and String is parsed. A Double such as 2.5 matches
		// none of these and returns 0.
		if (o instanceof Integer)
			val = Long.valueOf((Integer) o);
		else if (o instanceof Long)
			val = (Long) o;
		else if (o instanceof String)
			val = Long.parseLong((String) o);
		return val.longValue();
	}

}
