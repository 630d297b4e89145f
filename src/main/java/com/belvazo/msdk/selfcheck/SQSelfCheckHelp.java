/*
 * Calls finish() straight after super.onCreate, so a launch only runs through the activity
 * lifecycle.
 */
package com.belvazo.msdk.selfcheck;

import android.app.Activity;
import android.os.Bundle;

/**
 * 创建后立即关闭的Activity
 */
public class SQSelfCheckHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
