package com.ralrotia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrotia.widget.ExitDialog;

/**
 * The core's entry: holds the SdkManager (wan) that logs in, pays and shows the float window, and
 * shows the logout confirmation and the exit dialog on the UI thread.
 */
public class BelvaZo {
	/**
	 * Static fields, shared by every BelvaZo instance.
	 */
	public static boolean isAutoShowFloatAfterLogin = true;
	public static boolean isSQLoginSuccess = false;
	public Context context;
	public SdkManager wan;

	public BelvaZo(Context context, String appKey, SQResultListener initListener) {
		this.context = context;
		this.wan = new SdkManager(context, appKey, initListener);
	}

	/**
	 * Asks to confirm logout; on confirm the login is cleared and listener gets success.
	 */
	public void logout(SQResultListener listener) {
		// Posted to the main looper because the dialog must be built on the UI thread, and callers
		// may be on any thread.
		new Handler(Looper.getMainLooper()).post(new LogoutOwner(this, listener));
	}

	/**
	 * Shows the exit dialog with IConfig's picture and link; callBack hears whether the player exits.
	 */
	public void showExitDialog(ExitDialog.ExitCallBack callBack) {
		// Posted to the main looper for the same reason; the dialog is never shown from the
		// calling thread.
		new Handler(Looper.getMainLooper()).post(new ShowExitDialogTask(this, callBack));
	}
}
