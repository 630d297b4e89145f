/*
 * Static entry point that the game calls. init builds a SelfCheck and, inside its task, the Dcn
 * platform; every later call reads these two static fields, so init must come first. Most calls
 * hand their work as a SelfCheckTask to a selfCheck method, which decides when perform runs. The
 * platform's results pass through wrappers that tell selfCheck about init, login and account
 * switches before they reach the game. Lifecycle hooks record each call on selfCheck, and only
 * resume, pause and destroy also reach the platform.
 */
package com.belvazo.msdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Dcn;
import com.belvazo.msdk.api.sdk.Platform;
import com.belvazo.msdk.selfcheck.SelfCheck;
import com.belvazo.msdk.selfcheck.SelfCheckTask;

import java.util.HashMap;

/**
 * msdk的入口，游戏调用这里的接口：它建立渠道(Dcn)和自检，每个接口先做自检的检查，再执行；
 * 生命周期接口记录给自检，退出前检查是否都调用过
 */
public class BelvaZoCore extends BaseBelvaZoCore {
	/** 角色信息的键，creatRoleInfo、submitRoleInfo和upgradeRoleInfo的参数用它们 */
	public static final String INFO_SERVERID = "serverId";
	public static final String INFO_SERVERNAME = "serverName";
	public static final String INFO_ROLEID = "roleId";
	public static final String INFO_ROLENAME = "roleName";
	public static final String INFO_ROLELEVEL = "roleLevel";
	public static final String INFO_BALANCE = "balance";
	public static final String INFO_PARTYNAME = "partyName";
	public static final String INFO_VIPLEVEL = "vipLevel";
	public static final String INFO_ROLE_TIME_CREATE = "roleCTime";
	public static final String INFO_ROLE_TIME_LEVEL = "roleLevelMTime";

	/**
	 * Read only in init, so it must be set before init to affect the SelfCheck built there.
	 */
	private static boolean selfCheckMode = false;
	private static SelfCheck selfCheck;
	/**
	 * Null until init's task performs, so calls that reach platform before then throw
	 * NullPointerException.
	 */
	private static Platform platform;

	/** 打开自检模式（在init之前调用）：每个接口先检查参数，并弹框提示检查结果 */
	public static void setSelfCheckMode(boolean on) {
		selfCheckMode = on;
	}

	/** 初始化：context是游戏的Activity；结果交给initListener一次 */
	public static void init(final Context context, final InitBean initBean, final SQResultListener initListener) {
		// Each init call replaces the previous SelfCheck, and with it whatever that object had
		// recorded.
		selfCheck = new SelfCheck(context);
		selfCheck.setEnabled(selfCheckMode);
		selfCheck.checkGameIdConfig(initBean.getAppKey(), new SelfCheckTask() {
			public void perform() {
				platform = new Dcn(context, initBean, new SQResultListener() {
					public void onSuccess(Bundle bundle) {
						// Recorded before the game's listener runs, so a login started from
						// onSuccess already sees the init result.
						selfCheck.setInitResult(true);
						initListener.onSuccess(bundle);
					}

					public void onFailture(int code, String msg) {
						selfCheck.setInitResult(false);
						initListener.onFailture(code, msg);
					}
				});
			}
		});
	}

	/** 登录：成功的bundle带userid、username和token */
	public static void login(final Context context, final SQResultListener loginListener) {
		selfCheck.checkInitialized(new SelfCheckTask() {
			public void perform() {
				platform.login(context, new SQResultListener() {
					public void onSuccess(Bundle bundle) {
						selfCheck.setLoginResult(true);
						loginListener.onSuccess(bundle);
					}

					public void onFailture(int code, String msg) {
						selfCheck.setLoginResult(false);
						loginListener.onFailture(code, msg);
					}
				});
			}
		});
	}

	/** 玩家在SDK界面上切换帐号的结果 */
	public static void setSwitchAccountListener(SQResultListener listener) {
		platform.setSwitchAccountListener(listener);
	}

	public static void changeAccount(final Context context, final SQResultListener listener) {
		selfCheck.checkInitStatus(new SelfCheckTask() {
			public void perform() {
				platform.changeAccount(context, new SQResultListener() {
					public void onSuccess(Bundle bundle) {
						// Only success updates selfCheck; a failed switch leaves its login state
						// as it was.
						selfCheck.setLoggedIn(true);
						listener.onSuccess(bundle);
					}

					public void onFailture(int code, String msg) {
						listener.onFailture(code, msg);
					}
				});
			}
		});
	}

	/**
	 * 支付：doid订单号，dpt商品描述，dcn货币名称，dsid和dsname区服，dext扩展参数，drid、drname和drlevel角色，
	 * dmoney金额（元），dradio兑换比率
	 */
	public static void pay(final Context context, final String doid, final String dpt, final String dcn,
			final String dsid, final String dsname, final String dext, final String drid, final String drname,
			final int drlevel, final float dmoney, final int dradio, final SQResultListener payListener) {
		// All twelve pay values go to the check and then unchanged to the platform.
		selfCheck.validatePayParams(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney, dradio,
				new SelfCheckTask() {
					public void perform() {
						platform.pay(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney, dradio,
								payListener);
					}
				});
	}

	/**
	 * Not wrapped in a self-check, unlike login and pay.
	 */
	public static void logout(Context context, SQResultListener logoutListener) {
		platform.logout(context, logoutListener);
	}

	/** 退出游戏的对话框；自检模式下先检查生命周期接口是否都调用过 */
	public static void showExitDailog(final Context context, final SQResultListener listener) {
		selfCheck.checkLifecycleCallbacks(new SelfCheckTask() {
			public void perform() {
				platform.showExitDailog(context, listener);
			}
		});
	}

	/** 创建角色 */
	public static void creatRoleInfo(final HashMap<String, String> info) {
		selfCheck.checkRoleData(info, new SelfCheckTask() {
			public void perform() {
				platform.creatRoleInfo(info);
			}
		});
	}

	/** 进入游戏（进服） */
	public static void submitRoleInfo(final HashMap<String, String> info) {
		selfCheck.checkEnterGameData(info, new SelfCheckTask() {
			public void perform() {
				platform.submitRoleInfo(info);
			}
		});
	}

	/** 角色升级 */
	public static void upgradeRoleInfo(final HashMap<String, String> info) {
		selfCheck.checkLevelUpData(info, new SelfCheckTask() {
			public void perform() {
				platform.upgradeRoleInfo(info);
			}
		});
	}

	/**
	 * These hooks are only recorded; onNewIntent and onActivityResult ignore their arguments.
	 */
	public static void onStart() {
		selfCheck.markStarted();
	}

	public static void onRestart() {
		selfCheck.markRestarted();
	}

	public static void onResume() {
		selfCheck.markResumed();
		// Recorded first, then forwarded to the platform.
		platform.onResume();
	}

	public static void onPause() {
		selfCheck.markPaused();
		platform.onPause();
	}

	public static void onStop() {
		selfCheck.markStopped();
	}

	public static void onNewIntent(Intent intent) {
		selfCheck.markNewIntent();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		selfCheck.markActivityResult();
	}

	public static void onDestroy() {
		// Forwarded only, not recorded on selfCheck.
		platform.onDestroy();
	}
}
