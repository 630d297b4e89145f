/*
 * Self-check mode for an SDK integration on Android. While enabled, it records the init result,
 * the login state and which Activity lifecycle callbacks were reported, and it validates what the
 * game passes for role data, payment and the config file in assets. When self-check is off, every
 * check method runs its callback at once. When it is on, a failed rule shows an error dialog and
 * stops; the missing-file dialogs are the one kind that retry on OK. On success a check either
 * runs the callback directly or shows a warning dialog whose OK button runs it. Dialogs are built
 * on the UI thread by task classes that share the static dialog field, and setEnabled(true) must
 * come before any mark or result call, since those are dropped while off.
 */
package com.belvazo.msdk.selfcheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.belvazo.msdk.views.SQCheckDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDK 自检查
 * 
 */
public class SelfCheck {
	/** 上下文 */
	private Context context;
	/** init结果 */
	private boolean initDone;
	/** 自检模式打开 */
	private boolean enabled;
	/** 已经登录 */
	private boolean loggedIn;
	/** restart被调用 */
	private boolean restartSeen;
	/** start被调用 */
	private boolean startSeen;
	/** resume被调用 */
	private boolean resumeSeen;
	/** pause被 调用 */
	private boolean pauseSeen;
	/** stop被调用 */
	private boolean stopSeen;

	/** onNewIntent被调用 */
	private boolean newIntentSeen;

	/** onActivityResult被调用 */
	private boolean activityResultSeen;

	/** 该模式是进入游戏 */
	private final int MODE_ENTER_GAME = 1;

	/** 该模式是角色数据 */
	private final int MODE_ROLE_DATA = 2;

	/** 该模式是角色升级 */
	private final int MODE_LEVEL_UP = 3;

	/** 弹出框工具类 */
	static SQCheckDialog dialog;

	/**
	 * Every flag starts false, so until setEnabled(true) all check methods just run their
	 * callback and all mark methods are ignored.
	 */
	public SelfCheck(Context context) {
		// The dialog helpers and setInitResult all cast this context to Activity, so it must be an
		// Activity.
		this.context = context;
		enabled = false;
		initDone = false;
		loggedIn = false;
		restartSeen = false;
		startSeen = false;
		resumeSeen = false;
		pauseSeen = false;
		stopSeen = false;
		newIntentSeen = false;
		activityResultSeen = false;
	}

	/**
	 * The dialog is posted as an ErrorDialogTask, so it is built on the UI thread even when this
	 * is called from a worker thread; its OK button only dismisses it.
	 */
	private void showMessageDialog(String title, String message, String btnStr,
			int level) {
		((Activity) context).runOnUiThread(new ErrorDialogTask(this, title,
				btnStr, message, level));
	}

	/**
	 * Like showMessageDialog, except that the OK button runs the callback before dismissing; this
	 * is how passing checks hand control back to the caller.
	 */
	private void showMessageDialogWithCallback(String title, String message,
			String btnStr, int level, SelfCheckTask callback) {
		((Activity) context).runOnUiThread(new CallbackDialogTask(this, title,
				btnStr, callback, message, level));
	}

	/**
	 * Passes spanned text to a SelfCheckDialogTask so that the colour spans built in
	 * validatePayParams reach the dialog; validatePayParams is its only caller here.
	 */
	private void showStyledDialog(String title, SpannableStringBuilder message,
			String btnStr, int level, SelfCheckTask callback) {
		((Activity) context).runOnUiThread(new SelfCheckDialogTask(this, title,
				btnStr, callback, message, level));
	}

	/** 创建dialog并设置标题和确认按钮，供界面线程任务调用 */
	void showDialogWithCallback(String title, String buttonStr,
			SelfCheckTask callback) {
		// A new dialog replaces the static field on every call, so code that later reads
		// SelfCheck.dialog gets the newest one.
		dialog = new SQCheckDialog(context);
		dialog.setTitle(title);
		dialog.setPositiveOnclickListener(buttonStr, new DialogConfirmListener(
				this, callback));
	}

	/** 自检模式下，更新restart被调用 */
	public void markRestarted() {
		// Calls made while self-check is off are dropped, not queued.
		if (enabled)
			restartSeen = true;
	}

	/** 设置init结果 */
	public void setInitResult(boolean success) {
		// Results that arrive while self-check is off are ignored, so the help activity is opened
		// only when enabled is set.
		if (enabled) {
			// checkInitialized and checkInitStatus gate on this stored value.
			initDone = success;
			// On failure the error dialog is queued and the help activity below is still started,
			// so both appear.
			if (!initDone) {
				showMessageDialog("初始化失败", "请检查网络并重启！", "OK",
						SQCheckDialog.LEVEL_ERROR);
			}
			// 初始化已有结果，开启自检帮助页面
			Intent start = new Intent(context, SQSelfCheckHelp.class);
			((Activity) context).startActivityForResult(start, 0);
		}
	}

	/** 得到login结果 */
	public void setLoginResult(boolean success) {
		if (enabled) {
			loggedIn = success;
			// Only a failed login shows a dialog; success just sets the flag that checkParams and
			// validatePayParams require.
			if (!loggedIn) {
				showMessageDialog("登录失败", "主动取消或网络异常", "OK",
						SQCheckDialog.LEVEL_ERROR);
			}
		}
	}

	/**
	 * Sets the login flag with no dialog, unlike setLoginResult; it is still ignored while
	 * self-check is off.
	 */
	public void setLoggedIn(boolean loggedIn) {
		if (enabled) {
			this.loggedIn = loggedIn;
		}
	}

	/** 自检查进入游戏数据 */
	public void checkEnterGameData(HashMap<String, String> stringMap,
			SelfCheckTask callback) {

		// checkParams applies the same null and empty rules to the same ten keys for each mode.
		checkParams(MODE_ENTER_GAME, stringMap, callback);

	}

	/** 自检查角色数据 */
	public void checkRoleData(HashMap<String, String> stringMap,
			SelfCheckTask callback) {

		checkParams(MODE_ROLE_DATA, stringMap, callback);

	}

	/** 自检查角色升级数据 */
	public void checkLevelUpData(HashMap<String, String> stringMap,
			SelfCheckTask callback) {

		checkParams(MODE_LEVEL_UP, stringMap, callback);

	}

	/** 支付参数信息验证 */
	public void validatePayParams(Context activity, String doid, String dpt,
			String dcn,

			String dsid, String dsname, String dext,

			String drid, String drname, int drlevel,

			float dmoney, int dradio, SelfCheckTask callback) {

		// 自检模式未打开
		if (!enabled) {
			// With self-check off, the payment goes ahead with no validation at all.
			callback.perform();
			return;
		}

		// 账号未登录
		if (!loggedIn) {
			// Returns without running the callback, so the payment stops here until a login has
			// been recorded.
			showMessageDialog("Error", "请先登录!", "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// Each bad argument adds one line, so every problem is listed in a single dialog.
		StringBuilder tempString = new StringBuilder("");

		if (activity == null) {// 判断支付参数
			tempString.append("参数1：context为null\n");
		}
		if (doid == null) {
			// The example order number is "A" followed by the current millisecond clock.
			tempString.append("参数2：订单号doid不可为null,例如：A");
			tempString.append(System.currentTimeMillis() + "\n");
		}
		if (dpt == null) {
			tempString.append("参数3：商品描述dpt不可为null,例如：60元宝\n");
		}
		if (dcn == null) {
			tempString.append("参数4：货币单位dcn不可为null,例如：元宝\n");
		}

		if (dsid == null) {
			tempString.append("参数5：区服id不可为null,例如：S001\n");
		}
		if (dsname == null) {
			tempString.append("参数6：区服名不可为null,例如：测试服\n");
		}
		if (dext == null) {
			tempString.append("参数7：扩展参数不可为null\n");
		}
		if (drid == null) {
			tempString.append("参数8：角色id不可为null,例如：12345678\n");
		}

		if (drname == null) {
			tempString.append("参数9：角色名不可为null,例如：张三\n");
		}
		// Zero passes; only a negative level is reported, and the value is echoed, e.g. -1 gives
		// 角色等级错误-1级.
		if (drlevel < 0) {
			tempString.append("参数10：角色等级错误").append(drlevel).append("级\n");
		}

		// A zero amount passes, and so does a zero ratio below; only negative values fail.
		if (dmoney < 0) {
			tempString.append("参数11：金额不可为负数,例如(元)：6.00\n");
		}
		if (dradio < 0) {
			tempString.append("参数12：兑换比率不可为负数,默认：10\n");
		}

		// Any error line blocks the callback, so the payment does not proceed until the call is
		// corrected.
		if (!"".equals(tempString.toString())) {
			// 说明有参数异常
			showMessageDialog("参数错误", tempString.toString(), "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// The builder is reused for the summary; the highlight lookups below find each label at
		// its first occurrence in this text.
		tempString.setLength(0);
		tempString.append("订单号：" + doid + "\n");
		tempString.append("商品描述：" + dpt + ",如60元宝\n");
		tempString.append("货币名称：" + dcn + ",如元宝\n");
		tempString.append("区服id：" + dsid + "\n");
		tempString.append("区服名：" + dsname + "\n");
		tempString.append("扩展参数：" + dext + "\n");
		tempString.append("角色id：" + drid + "\n");
		tempString.append("角色名：" + drname + "\n");
		tempString.append("角色等级：" + drlevel + "\n");
		tempString.append("交易金额(￥)：" + dmoney + "\n");
		tempString.append("兑换比率(默认10)：" + dradio);

		// Each red span runs from one label to the start of the next label, covering that label,
		// its value and the newline; e.g. the first span covers the whole 订单号 line. The currency
		// name, extension, level and ratio lines stay uncoloured. The offsets come from tempString
		// but apply to style because both hold the same text.
		SpannableStringBuilder style = new SpannableStringBuilder(
				tempString.toString());

		// 对特定的地方高亮显示

		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("订单号"), tempString.indexOf("商品描述"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("区服id"), tempString.indexOf("区服名"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("区服名"), tempString.indexOf("扩展参数"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("角色id"), tempString.indexOf("角色名"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("角色名"), tempString.indexOf("角色等级"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		style.setSpan(new ForegroundColorSpan(Color.RED),
				tempString.indexOf("交易金额"), tempString.indexOf("兑换比率"),

				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// A warning with the callback attached: the payment proceeds only when the user presses
		// OK.
		showStyledDialog("请检查下列参数", style, "OK", SQCheckDialog.LEVEL_WARNING,
				callback);
	}

	/** 进入游戏，角色，角色升级 校验参数 */
	public void checkParams(final int mode,
			HashMap<String, String> stringMap, SelfCheckTask callback) {

		if (!enabled) {
			callback.perform();
			return;
		}

		if (!loggedIn) {
			showMessageDialog("Error", "请先登录!", "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// stringMap must not be null here; a missing key reads as null and is reported in the
		// first pass.
		final String serverId = stringMap.get("serverId");
		final String serverName = stringMap.get("serverName");
		final String roleId = stringMap.get("roleId");
		final String roleName = stringMap.get("roleName");
		final String roleLevel = stringMap.get("roleLevel");
		final String balance = stringMap.get("balance");
		final String partyName = stringMap.get("partyName");
		final String vipLevel = stringMap.get("vipLevel");
		final String roleCTime = stringMap.get("roleCTime");
		final String roleLevelMTime = stringMap
				.get("roleLevelMTime");

		// The first pass lists null values and the second lists empty strings, so the two cases
		// get separate dialogs.
		String message = "";

		if (serverId == null) {
			message += "区服id(BelvaZoCore.INFO_SERVERID)\n";
		}

		if (serverName == null) {
			message += "区服name(BelvaZoCore.INFO_SERVERNAME)\n";
		}
		if (roleId == null) {
			message += "角色id(BelvaZoCore.INFO_ROLEID)\n";
		}
		if (roleName == null) {
			message += "角色name(BelvaZoCore.INFO_ROLENAME)\n";
		}
		if (roleLevel == null) {
			message += "角色level(BelvaZoCore.INFO_ROLELEVEL)\n";
		}
		if (balance == null) {
			message += "余额balance(BelvaZoCore.INFO_BALANCE)\n";
		}
		if (partyName == null) {
			message += "公会partname(BelvaZoCore.INFO_PARTYNAME)\n";
		}
		if (vipLevel == null) {
			message += "会员等级vip(BelvaZoCore.INFO_VIPLEVEL)\n";
		}
		if (roleCTime == null) {
			message += "角色创建时间(BelvaZoCore.INFO_ROLE_TIME_CREATE)\n";
		}
		if (roleLevelMTime == null) {
			message += "角色升级时间(BelvaZoCore.INFO_ROLE_TIME_LEVEL)\n";
		}

		// 有参数错误
		if (!"".equals(message)) {
			// The callback is not attached, so the flow stops until the map carries every key.
			showMessageDialog("下列参数为null", message + "请传入真实数据，没有则传空串",
					"OK", SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// 非空验证
		message = "";

		// partyName and vipLevel are left out of this pass, so they may be empty strings but not
		// null.
		if ("".equals(serverId)) {
			message += "区服id(BelvaZoCore.INFO_SERVERID)\n";

		}

		if ("".equals(serverName)) {
			message += "区服name(BelvaZoCore.INFO_SERVERNAME)\n";

		}
		if ("".equals(roleId)) {
			message += "角色id(BelvaZoCore.INFO_ROLEID)\n";

		}
		if (("").equals(roleName)) {
			message += "角色name(BelvaZoCore.INFO_ROLENAME)\n";
		}

		if ("".equals(roleLevel)) {
			message += "角色level(BelvaZoCore.INFO_ROLELEVEL)\n";
		}

		if ("".equals(balance)) {
			message += "余额balance(BelvaZoCore.INFO_BALANCE)\n";
		}

		if ("".equals(roleCTime)) {
			message += "角色创建时间(BelvaZoCore.INFO_ROLE_TIME_CREATE)\n";
		}

		if ("".equals(roleLevelMTime)) {
			message += "角色升级时间(BelvaZoCore.INFO_ROLE_TIME_LEVEL)\n";
		}

		// 有角色参数字段为空
		if (!"".endsWith(message)) {
			// "".endsWith(message) is true only when message is empty, so this dialog appears when
			// any field was listed.
			showMessageDialog("下列字段不可为空", message, "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// 显示校验信息
		message = "服务器id=" + serverId + "\n服务器name=" + serverName
				+ "\n角色id=" + roleId + "\n角色name=" + roleName + "\n角色等级="
				+ roleLevel + "\n余额=" + balance + "\n公会=" + partyName
				+ "\n会员等级=" + vipLevel + "\nroleCtime=" + roleCTime
				+ "\nroleLevelTime=" + roleLevelMTime;
		// Only a map that passed both passes gets here; the callback runs when the user confirms
		// the values.
		showMessageDialogWithCallback("请检查下列字段的真实性", message, "OK",
				SQCheckDialog.LEVEL_WARNING, callback);
	}

	/** 打开或关闭自检模式 */
	public void setEnabled(boolean enabled) {
		// Set this to true before the lifecycle and result calls arrive, since the mark and set
		// methods drop calls made while it is off.
		this.enabled = enabled;
	}

	/** 传入一个string集合，判断其中是否包含某个string */
	public boolean containsName(String[] strList, String value) {
		// value must not be null because equals is called on it; null entries in strList simply
		// fail to match, and an empty array returns false.
		for (String str : strList) {
			if (value.equals(str)) {
				return true;
			}
		}
		return false;
	}

	/** 自检模式下，更新start被调用 */
	public void markStarted() {
		if (enabled) {
			startSeen = true;
		}
	}

	/** 自检模式下，更新resume被调用 */
	public void markResumed() {
		if (enabled) {
			resumeSeen = true;
		}
	}

	/** 自检模式下，更新pause被调用 */
	public void markPaused() {
		if (enabled) {
			pauseSeen = true;
		}
	}

	/** 自检模式下，更新stop被调用 */
	public void markStopped() {
		if (enabled) {
			stopSeen = true;
		}
	}

	/** 自检模式下，更新onNewIntent被调用 */
	public void markNewIntent() {
		if (enabled) {
			newIntentSeen = true;
		}
	}

	/** 自检模式下，更新onActivityResult被调用 */
	public void markActivityResult() {
		if (enabled) {
			activityResultSeen = true;
		}
	}

	/** 检查sdk是否初始化 */
	public void checkInitialized(SelfCheckTask callback) {
		// checkInitialized and checkInitStatus share this logic and differ only in the failure
		// text.
		if (!enabled) {
			callback.perform();
			return;
		}

		if (!initDone) {
			showMessageDialog("登录失败", "尚未初始化！请重启！", "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		callback.perform();

	}

	/** 检查sdk是否初始化 */
	public void checkInitStatus(SelfCheckTask callback) {
		if (!enabled) {
			callback.perform();
			return;
		}

		if (!initDone) {
			showMessageDialog("登录失败", "尚未初始化", "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		callback.perform();

	}

	/** 检查37wan_config.xml中的gameid配置 */
	public void checkGameIdConfig(String gameKey, SelfCheckTask callback) {
		if (!enabled) {
			callback.perform();
			return;
		}

		try {
			// Only the top level of assets is listed, so a file in a subfolder does not count.
			if (!containsName(context.getAssets().list(""), "37wan_config.xml")) {
				// OK runs ConfigFileRetry, which calls this method again with the same callback,
				// so the check repeats until the file is found or self-check is turned off.
				showMessageDialogWithCallback(
						"缺少文件",
						"请检查assets目录下的37wan_config.xml文件是否存在！",
						"OK",
						SQCheckDialog.LEVEL_ERROR,
						new ConfigFileRetry(this, gameKey,
								callback));
				return;
			}

			// The assets are listed again here rather than reusing the first array.
			if (!containsName(context.getAssets().list(""), "37wan_info")) {
				showMessageDialogWithCallback("缺少文件",
						"请检查assets目录下的37wan_info文件是否存在！", "OK",
						SQCheckDialog.LEVEL_ERROR,
						new InfoFileRetry(this, gameKey,
								callback));
				return;
			}
		} catch (IOException e) {
			// A listing failure ends the check with no retry, and the callback never runs.
			showMessageDialog("Error", "访问37wan_config.xml文件失败, 请重新启动！",
					"OK", SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// 开始校验37wan_config.xml文件
		String result = "";
		StringBuffer buffer = new StringBuffer();

		// reader also serves as a success flag: it stays null if open throws, and is set back to
		// null if close throws.
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new InputStreamReader(context
					.getAssets().open("37wan_config.xml")));
			String str = null;
			while ((str = reader.readLine()) != null) {
				// 加上换行符
				// 由于不同平台的换行符不一样，可以采用System.getProperty("line.separator")获取
				buffer.append(str);
				// Every line, including the last, gets a separator, so the content always ends
				// with one.
				buffer.append(System.getProperty("line.separator"));
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// 关闭失败视为读取失败
					reader = null;
				}
			}
		}

		// A null reader means the file could not be opened or closed, so no gameid is shown.
		if (reader == null) {
			showMessageDialog("Error", "读取37wan_config.xml失败, 请重新启动！", "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}
		String content = buffer.toString();

		// The match is non-greedy and, since . does not match line breaks, the tag must open and
		// close on one line. Only the first match counts: e.g. <gameid>1001</gameid> gives 1001.
		// If nothing matches, result stays empty and the dialog shows "gameid=".
		Pattern p = Pattern.compile("<gameid>(.*?)</gameid>");
		Matcher m = p.matcher(content);
		if (m.find()) {
			result = m.group(1);
		}
		// The gameid is shown beside the gameKey passed in so the developer can compare them;
		// confirming runs the callback.
		showMessageDialogWithCallback("请检查以下参数", "gameid=" + result + "\n开发商普通密钥匙="
				+ gameKey, "OK", SQCheckDialog.LEVEL_WARNING, callback);
	}

	/** 生命周期检查 */
	public void checkLifecycleCallbacks(SelfCheckTask callback) {

		if (!enabled) {
			callback.perform();
			return;
		}
		// Each hook not yet recorded adds its name to the message. This class only ever sets these
		// flags to true, so once all seven are recorded the check passes on every later call.
		String msg = "";

		// onRestart is counted through markRestarted(). A missing onRestart or onNewIntent call also
		// fails the check, so the user has to trigger those callbacks before this passes.
		if (!restartSeen) {
			msg += "onRestart()  ";
		}

		if (!startSeen) {
			msg += "onStart()  ";
		}
		if (!resumeSeen) {
			msg += "onResume()  ";
		}

		if (!pauseSeen) {
			msg += "onPause()  ";
		}

		if (!stopSeen) {
			msg += "onStop()  ";
		}

		if (!activityResultSeen) {
			msg += "onActivityResult()  ";
		}
		if (!newIntentSeen) {
			msg += "onNewIntent()";
		}

		// 有方法未调用
		if (!"".equals(msg)) {
			// An error with no callback: the flow stops until the missing hooks are recorded and
			// this check is called again.
			showMessageDialog("缺少以下生命周期接口", msg, "OK",
					SQCheckDialog.LEVEL_ERROR);
			return;
		}

		// 所有流程成功
		callback.perform();
	}

}
