/*
 * Activation-code dialog. The player types a code, and OK posts it with the login token through
 * MRequestManager with a progress dialog. Only a state of 1 in the answer closes the dialog and
 * calls onActiveSucecess. Any other answer, a parse error or a network error shows a toast and
 * leaves the dialog open so the player can retry.
 */
package com.belvazo.msdk.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.MultiSDKUtils;

import org.json.JSONObject;

/**
 * 登录需要激活码时弹出：玩家输入激活码，服务器校验通过后关闭并回调；不能取消
 */
public class SQActivationCodeDialog extends Dialog {
	private final CheckActivationCodeCallback callback;
	private final EditText codeEdit;

	public SQActivationCodeDialog(Context context, CheckActivationCodeCallback callback) {
		super(context);
		this.callback = callback;
		setTitle("请输入激活码");
		// The back button and outside taps do not close it, so login cannot finish without a valid
		// code.
		setCancelable(false);
		// The layout and view ids are looked up by name in the app's own package.
		setContentView(MultiSDKUtils.getIdByName("sy37_activation_code", "layout", context.getPackageName(), context));
		codeEdit = (EditText) findViewById(MultiSDKUtils.getIdByName("sy37_activation_code_edit", "id", context.getPackageName(), context));
		findViewById(MultiSDKUtils.getIdByName("sy37_activation_code_ok", "id", context.getPackageName(), context))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkCode();
					}
				});
	}

	private void checkCode() {
		new MRequestManager(getContext()).activationRequest(codeEdit.getText().toString(), new MRequestCallBack() {
			@Override
			public void onRequestSuccess(String data) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.getInt("state") == 1) {
						// Dismissed before the callback, so the dialog is gone when the login
						// result reaches the game.
						dismiss();
						callback.onActiveSucecess();
					} else {
						MultiSDKUtils.showTips(getContext(), json.getString("msg"));
					}
				} catch (Exception e) {
					MultiSDKUtils.showTips(getContext(), "激活失败，请重试");
				}
			}

			@Override
			public void onRequestError(String msg) {
				MultiSDKUtils.showTips(getContext(), msg);
			}
		}, true);
	}

	public interface CheckActivationCodeCallback {
		void onActiveSucecess();
	}
}
