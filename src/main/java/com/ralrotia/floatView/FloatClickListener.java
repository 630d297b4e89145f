package com.ralrotia.floatView;

import android.view.View;

import com.ralrotia.core.SdkManager;

/**
 * A click on the float view switches account; the result goes to SdkManager.loginListener.
 */
class FloatClickListener implements View.OnClickListener {
	public void onClick(View view) {
		// Reads the static sdkManager at click time, so it must still be set then.
		FloatViewManager.sdkManager.changeAccount(SdkManager.loginListener);
	}
}
