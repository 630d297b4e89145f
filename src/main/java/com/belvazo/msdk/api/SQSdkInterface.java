/*
 * Declares eleven channel calls beyond init and login. They cover account switching, payment,
 * logout, the exit dialog, the three role reports and three lifecycle hooks. Platform has methods
 * with the same signatures.
 */
package com.belvazo.msdk.api;

import android.content.Context;

import java.util.HashMap;

/**
 * 渠道对游戏公开的接口
 */
public interface SQSdkInterface {

	public void setSwitchAccountListener(SQResultListener sqResultListener);

	public void changeAccount(Context context, SQResultListener sqResultListener);

	public void pay(Context context, String doid, String dpt, String dcn,
			String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, float dmoney, int dradio,
			SQResultListener payListener);

	public void logout(Context context, SQResultListener logoutListener);

	public void showExitDailog(Context context, SQResultListener sqResultListener);

	public void creatRoleInfo(HashMap<String, String> info);

	public void submitRoleInfo(HashMap<String, String> info);

	public void upgradeRoleInfo(HashMap<String, String> info);

	public void onResume();

	public void onPause();

	public void onDestroy();
}
