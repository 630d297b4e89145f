/*
 * Presents a one-button dialog whose theme, layout and view ids are looked up by name through
 * MultiSDKUtils.getIdByName. The setters only store values. onCreate, which Dialog runs when the
 * dialog is first created, finds the views, copies the stored title, message and button text into
 * them and wires the button. Values set after that first show therefore never reach the views. The
 * back key and outside touches do not close it, and the button only calls the listener, so closing
 * is left to that listener.
 */
package com.belvazo.msdk.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belvazo.msdk.api.MultiSDKUtils;

public class SQCheckDialog extends Dialog {
	public static int LEVEL_ERROR = 1;
	/**
	 * Left at 0; showDialog treats every level other than LEVEL_ERROR alike.
	 */
	public static int LEVEL_WARNING;
	private Context cxt;
	OnPositiveOnclickListener positiveOnclickListener;
	private Button positive;
	private TextView messageTv, titleTv;
	private String titleStr, messageStr, positiveStr;
	private SpannableStringBuilder sp;
	
	public SQCheckDialog(Context context) {
		super(context, MultiSDKUtils.getIdByName("check_dialog", "style", context.getPackageName(), context));
		cxt = context;
	}

	private void initData() {
		if(titleStr != null){
			titleTv.setText(titleStr);
		}
		// A styled message wins over a plain one, and a null field leaves the layout's own text.
		if(sp != null){
			messageTv.setText(sp);
		}else{
			if(messageStr != null){
				messageTv.setText(messageStr);
			}
		}
		if(positiveStr != null){
			positive.setText(positiveStr);
		}
	}

	private void initEvent() {
		positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(positiveOnclickListener != null){
					positiveOnclickListener.onClick();
				}
			}
		});
		
	}

	private void initView() {
		positive = (Button) findViewById(MultiSDKUtils.getIdByName("dtips_positive", "id", cxt.getPackageName(), cxt));
		titleTv = (TextView) findViewById(MultiSDKUtils.getIdByName("dtips_title", "id", cxt.getPackageName(), cxt));
		messageTv = (TextView) findViewById(MultiSDKUtils.getIdByName("dtips_message", "id", cxt.getPackageName(), cxt));
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MultiSDKUtils.getIdByName("sy37_dialog_tips", "layout", cxt.getPackageName(), cxt));
		setCanceledOnTouchOutside(false);
		initView();
		initData();
		initEvent();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the dialog open.
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void setMessage(SpannableStringBuilder message){
		sp = message;
	}
	
	public void setMessage(String message){
		messageStr = message;
	}

	public void setPositiveOnclickListener(String positiveStr,OnPositiveOnclickListener listener) {
		// A null label keeps the earlier text, but the listener is replaced even with null.
		if(positiveStr != null){
			this.positiveStr = positiveStr;
		}
		positiveOnclickListener=listener;
	}

	public void setTitle(String title){
		titleStr = title;
	}
	
	public void showDialog(int level) {
		// Only the error level gets the check_dialog animation, the same style the constructor
		// uses as the theme.
		if (level == LEVEL_ERROR) {
			Window dialogWindow = getWindow();
			dialogWindow
			.setWindowAnimations(MultiSDKUtils.getIdByName("check_dialog", "style", cxt.getPackageName(), cxt));
		}
		show();
	}
	
	
	
	public interface OnPositiveOnclickListener {
		void onClick();
	}
		
	

}
