/*
 * Puts the bitmap decoded by the exit dialog's Volley ImageRequest into the ImageView; a failed
 * request never reaches this listener.
 */
package com.ralrotia.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;

class ExitImageListener implements Response.Listener<Bitmap> {
	final ImageView imageView;

	ExitImageListener(ImageView imageView) {
		this.imageView = imageView;
	}

	public void onResponse(Bitmap bitmap) {
		this.imageView.setImageBitmap(bitmap);
	}
}
