package com.lorribex.test;

import com.welsavik.AppSettings;

import trikita.log.Log;

/**
 * Test-mode agent, initialized by AppManager each time the app becomes ready while TEST_MODE is
 * set. It only logs the test settings in effect, so calling it again is harmless.
 */
public class TestAgent {

	private static final String TAG = "TestAgent";

	private static TestAgent instance;

	public static synchronized TestAgent sharedInstance() {
		if (instance == null) {
			instance = new TestAgent();
		}
		return instance;
	}

	public void initialize() {
		Log.d(TAG, "initialize; useDefaults=" + AppSettings.TEST_USE_DEFAULTS + "; preloadData=" + AppSettings.TEST_PRELOAD_DATA);
	}

}
