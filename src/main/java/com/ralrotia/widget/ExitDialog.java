package com.ralrotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.ralrotia.core.RequestManager;
import com.ralrotia.utils.Util;

/**
 * Asks whether the player exits: a picture that opens its link (or launches its package when
 * installed), and the exit and stay buttons, whose choice goes to the ExitCallBack.
 */
public class ExitDialog extends Dialog {
	/** The player's choice in the exit dialog. */
	public interface ExitCallBack {
		public void onExit();

		public void onCancel();
	}

	final ExitCallBack callBack;
	final ImageView imageView;
	/**
	 * Empty means no link, and openLink then does nothing.
	 */
	String url = "";
	String pkn = "";

	public ExitDialog(Context context, ExitCallBack callBack) {
		super(context);
		this.callBack = callBack;
		setTitle("退出游戏");
		setContentView(Util.getIdByName("sy37_exit_dialog", "layout", context));
		this.imageView = (ImageView) findViewById(Util.getIdByName("sy37_exit_image", "id", context));
		this.imageView.setOnClickListener(new ExitLinkListener(this));
		findViewById(Util.getIdByName("sy37_exit_confirm", "id", context)).setOnClickListener(new ExitChoiceListener(this, true));
		findViewById(Util.getIdByName("sy37_exit_cancel", "id", context)).setOnClickListener(new ExitChoiceListener(this, false));
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPkn(String pkn) {
		this.pkn = pkn;
	}

	/** Loads the picture from its address; without one the placeholder stays. */
	public void setImagePath(String path) {
		if (!"".equals(path))
			RequestManager.getQueue(getContext()).add(new ImageRequest(path,
					new ExitImageListener(this.imageView), 0, 0, Bitmap.Config.ARGB_8888, null));
	}

	/**
	 * Opens the picture's link, or launches the package instead when it is installed.
	 */
	void openLink() {
		if ("".equals(this.url))
			return;
		// A launch intent for the package wins; without one the address opens in a viewer.
		Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(this.pkn);
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
		getContext().startActivity(intent);
	}
}
