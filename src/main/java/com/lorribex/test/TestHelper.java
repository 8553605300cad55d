/*
 * Checks a password with ValidationHelper's Exosite rule and logs only its length and the result,
 * never the text.
 */
package com.lorribex.test;

import com.lorribex.helpers.ValidationHelper;

import trikita.log.Log;

public class TestHelper {

	private static final String TAG = "TestHelper";
	
	public static void testPassword(String password) {
		
		boolean isValid = ValidationHelper.isValidPasswordExosite(password);
		
		Log.d(TAG, "length=" + password.length() + "; valid=" + isValid);
		
	}

}
