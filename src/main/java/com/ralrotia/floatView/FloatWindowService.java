package com.ralrotia.floatView;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the float view while it runs and removes it when stopped; SdkManager starts and stops it.
 */
public class FloatWindowService extends Service {
	public IBinder onBind(Intent intent) {
		// Never bound; it is only started and stopped.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		new FloatViewManager(this).showFloatView();
	}

	public void onDestroy() {
		// A new manager is enough here because the view is held statically.
		new FloatViewManager(this).removeFloatView(this);
		super.onDestroy();
	}
}
