/*
 * Stand-in for the Downjoy channel SDK (sign-in and billing service), holding only the calls the
 * msdk's Dcn makes. Its login, payment and exit dialogs are plain AlertDialogs that the player
 * (a test) answers with their buttons. There is no signed-in user unless a test's own call
 * signs one in (another plays the player logging out in Downjoy's screens), and every payment is
 * unpaid unless a test's own call pays.
 */
package com.downjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Downjoy {
	public static final int SUCCESS = 2000;
	public static final int FAILURE = 2001;
	public static final int CANCEL = 2002;

	private static Downjoy instance;

	private LoginInfo user;
	private boolean paid;
	private boolean showIconAfterLogin;
	private int initLocation;
	private LogoutListener logoutListener;
	private Activity resumedActivity;
	private boolean destroyed;
	private String lastRoleData;

	public static synchronized Downjoy getInstance() {
		if (instance == null) {
			instance = new Downjoy();
		}
		return instance;
	}

	/** A test's own call: the player signs in with this account (null signs out). */
	public void signIn(LoginInfo loginInfo) {
		user = loginInfo;
	}

	/** A test's own call: the player logs out in Downjoy's own screens; the stored LogoutListener is told. */
	public void logoutInDownjoy() {
		user = null;
		logoutListener.onLogoutSuccess();
	}

	/** A test's own call: the player's next payments are paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void showDownjoyIconAfterLogined(boolean show) {
		showIconAfterLogin = show;
	}

	public void setInitLocation(int location) {
		initLocation = location;
	}

	public void setLogoutListener(LogoutListener listener) {
		logoutListener = listener;
	}

	public void openLoginDialog(Activity activity, final CallbackListener<LoginInfo> listener) {
		final LoginInfo none = new LoginInfo("", "", "", "");
		show(activity, "当乐登录", user == null ? "没有当乐账号" : "账号：" + user.getUserName(), "登录",
				new Answer() {
					void answer(boolean positive) {
						if (!positive) {
							listener.callback(CANCEL, none);
						} else if (user == null) {
							listener.callback(FAILURE, none);
						} else {
							listener.callback(SUCCESS, user);
						}
					}
				});
	}

	public void openPaymentDialog(Activity activity, float money, String productName, String body,
			final String transNo, String ext, String serverId, String serverName, String roleId,
			String roleName, String cpSign, final CallbackListener<String> listener) {
		show(activity, "当乐支付", productName + " ￥" + money + "\n" + body, "支付", new Answer() {
			void answer(boolean positive) {
				if (!positive) {
					listener.callback(CANCEL, transNo);
				} else {
					listener.callback(paid ? SUCCESS : FAILURE, transNo);
				}
			}
		});
	}

	public void openExitDialog(Activity activity, final CallbackListener<String> listener) {
		show(activity, "退出游戏", "确定要退出游戏吗？", "退出", new Answer() {
			void answer(boolean positive) {
				listener.callback(positive ? SUCCESS : CANCEL, "");
			}
		});
	}

	public void submitGameRoleData(String zoneId, String zoneName, String roleId, String roleName,
			long roleCreateTime, long roleLevelTime, String roleLevel, ResultListener listener) {
		lastRoleData = zoneId + "|" + zoneName + "|" + roleId + "|" + roleName + "|" + roleCreateTime + "|"
				+ roleLevelTime + "|" + roleLevel;
		listener.onResult(lastRoleData);
	}

	public void resume(Activity activity) {
		resumedActivity = activity;
		destroyed = false;
	}

	public void pause() {
		resumedActivity = null;
	}

	public void destroy() {
		resumedActivity = null;
		destroyed = true;
	}

	public Activity getResumedActivity() {
		return resumedActivity;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** The last role data submitted: zone id|zone name|role id|role name|create time|level time|level. */
	public String getLastRoleData() {
		return lastRoleData;
	}

	private abstract static class Answer implements DialogInterface.OnClickListener {
		abstract void answer(boolean positive);

		@Override
		public void onClick(DialogInterface dialog, int which) {
			answer(which == DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static void show(Activity activity, String title, String message, String positive, Answer answer) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positive, answer).setNegativeButton("取消", answer).show();
	}
}
