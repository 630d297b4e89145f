/*
 * Small static helpers. Two write to the private "sq_msdk" preferences, two pass pay values to the
 * core's Util, and the rest forward toasts and resource-id lookups.
 */
package com.belvazo.msdk.api;

import android.content.Context;

import com.ralrotia.utils.ToastUtil;
import com.ralrotia.utils.Util;

/**
 * msdk保存的数据和小工具；支付code和支付地址存在37核心里，SdkManager.pay从那里读取
 */
public class MultiSDKUtils {
	private static final String PREFS = "sq_msdk";

	public static void setString(Context context, String key, String value) {
		// commit writes synchronously, and its boolean result is ignored.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void setBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static void setCodeOfPay(Context context, String code) {
		Util.setCodeOfPay(context, code);
	}

	public static void setNewPayUrl(Context context, String url) {
		Util.setNewPayUrl(context, url);
	}

	/** 查询订单的接口 */
	public static void setPayQueryUrl(Context context, String url) {
		// Stored under the key "payQueryUrl" in the same preferences.
		setString(context, "payQueryUrl", url);
	}

	public static void showTips(Context context, String msg) {
		ToastUtil.show(context, msg);
	}

	public static int getIdByName(String name, String type, String packageName, Context context) {
		return Util.getIdByName(name, type, packageName, context);
	}
}
