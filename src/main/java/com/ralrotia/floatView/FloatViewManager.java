package com.ralrotia.floatView;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.ralrotia.core.SdkManager;
import com.ralrotia.utils.Util;

/**
 * The float view over the game: FloatWindowService shows it and removes it when stopped, as does
 * SdkManager.hideFloatWindow; a click switches account through the SdkManager that started it.
 */
public class FloatViewManager {
	/** The SdkManager whose startFloatWindow started the float window. */
	public static SdkManager sdkManager;
	/**
	 * Static, so the separate managers made in the service's onCreate and onDestroy share one
	 * view.
	 */
	private static View floatView;
	private final Context context;

	public FloatViewManager(Context context) {
		this.context = context;
	}

	public void showFloatView() {
		// A second call while the view is shown does nothing.
		if (floatView != null)
			return;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		floatView = LayoutInflater.from(this.context).inflate(Util.getIdByName("sy37_float_view", "layout", this.context), null);
		floatView.setOnClickListener(new FloatClickListener());
		((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).addView(floatView, params);
	}

	public void removeFloatView(Context context) {
		if (floatView != null) {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(floatView);
			// Cleared so a later showFloatView can add the view again.
			floatView = null;
		}
	}
}
