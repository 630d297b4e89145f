package com.ralrotia.core;

import android.os.Bundle;

/**
 * Result of a core call (init, login, pay, logout): a bundle on success, a code and message on
 * failure.
 */
public interface SQResultListener {
	public void onSuccess(Bundle bundle);

	/**
	 * Implementations must override this exact method name.
	 */
	public void onFailture(int code, String msg);
}
