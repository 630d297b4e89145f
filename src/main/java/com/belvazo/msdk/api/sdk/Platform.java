/*
 * Base class for the channel classes. The constructor starts the core SDK on the main thread, and
 * only after the core's init succeeds does the subclass's initPlatform run, with initListener then
 * pointing at the game's listener. Login goes through loginPlatform; a server answer to a channel
 * token passes through loginSuccessCallBack, which stores the user and may require an activation
 * code. pay either asks the player to enter the amount on the payment page or posts the order and
 * hands the answer to PayRequestCallback. context, initListener and sq are static, so all
 * instances share them and a new instance replaces them.
 */
package com.belvazo.msdk.api.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.views.SQActivationCodeDialog;
import com.ralrotia.core.BelvaZo;
import com.ralrotia.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道的基类：持有37核心，做各渠道共用的登录校验、下单和37支付；渠道子类实现initPlatform、
 * loginPlatform和payPlatform，公开接口在调用super之后做渠道自己的工作，所以这里的公开接口只做共用的部分
 */
public abstract class Platform {
	/** 游戏的Activity */
	public static Context context;
	/** 初始化回调，InitResultProxy在回调时读取 */
	static SQResultListener initListener;
	/** 25G上报 */
	static boolean upingData25g = false;
	/** 37核心 */
	static BelvaZo sq;
	/** 渠道参数 */
	protected InitBean init;
	/** 支付金额由玩家输入 */
	protected boolean isNeedInputMoney = false;
	/** 渠道登录数据，token校验时生成 */
	protected String pdata;
	/** 最后上报的角色数据 */
	protected HashMap<String, String> userMap;

	/**
	 * 在主线程上先初始化37核心，它的结果经InitResultProxy回到initListener；37核心在BelvaZo的构造函数里就给出结果，
	 * 所以结果再post一次，等sq赋值之后才初始化渠道，由渠道把结果告诉游戏，所以游戏只收到一次初始化结果，
	 * 而且收到时这个对象和37核心都已经建好
	 */
	public Platform(Context context, final InitBean initBean, final SQResultListener sqResultListener) {
		// Static, so loginSuccessCallBack and the activation dialog use this context.
		Platform.context = context;
		this.init = initBean;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// A temporary listener that stays in initListener until the core answers; each branch then
		// restores the game's listener first.
		initListener = new SQResultListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Set before initPlatform so that a subclass reporting synchronously
						// reaches the game and not this wrapper again.
						initListener = sqResultListener;
						initPlatform();
					}
				});
			}

			@Override
			public void onFailture(final int code, final String msg) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						initListener = sqResultListener;
						// On core failure, initPlatform is skipped and the game gets the core's
						// code and message.
						sqResultListener.onFailture(code, msg);
					}
				});
			}
		};
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				sq = new BelvaZo(Platform.context, initBean.getAppKey(), new InitResultProxy());
			}
		});
	}

	public static void sendLogPlatform(String msg) {
		BaseBelvaZoCore.sendLog(msg);
	}

	/** 初始化渠道，结果交给initListener */
	protected abstract void initPlatform();

	/** 渠道登录；默认是37自己的登录（自动登录弹窗或帐号框） */
	protected void loginPlatform(SQResultListener loginListener) {
		// The core's login result arrives in LoginResultListener, which holds this platform and
		// the game's listener.
		sq.wan.showAutoLoginPopup(new LoginResultListener(this, loginListener));
	}

	/** 渠道支付（下单应答code为0）；默认是37支付页面 */
	protected void payPlatform(Context context, String doid, String dpt, String dcn, String dsid, String dsname,
			String dext, String drid, String drname, int drlevel, float dmoney, int dradio, String moid,
			String data, SQResultListener payListener) {
		sq.wan.payWithListener(context, doid, dpt, dcn, dsid, dext, drid, drname, drlevel, dmoney, dradio, moid,
				new ResultListenerAdapter(this, payListener));
	}

	/** 37支付：在37核心的支付页面支付这个订单，成功结果带上moid */
	static void paySQ(Context context, String doid, String dpt, String dcn, String dsid, String dsname, String dext,
			String drid, String drname, int drlevel, float dmoney, int dradio, String moid, String data,
			SQResultListener payListener) {
		// Static and relies on sq, which exists only after the constructor's posted task has run.
		sq.wan.payWithListener(context, doid, dpt, dcn, dsid, dext, drid, drname, drlevel, dmoney, dradio, moid,
				new MoidBundleListener(moid, payListener));
	}

	/** 登录 */
	public void login(Context context, SQResultListener loginListener) {
		sendLogPlatform("platform --> login");
		loginPlatform(loginListener);
	}

	public static String mapToJson(Map<String, String> map) {
		// Every value becomes a JSON string: a map {roleId=7} gives {"roleId":"7"}.
		return new JSONObject(map).toString();
	}

	/**
	 * token校验的应答：state为1时保存37的用户（37支付用它）并把用户交给游戏，需要激活码时先激活；
	 * 其他state给203和服务器的消息
	 */
	protected void loginSuccessCallBack(String data, SQResultListener loginListener) {
		try {
			JSONObject json = new JSONObject(data);
			// Any state other than 1 fails with code 203 and the server's msg; a missing state or
			// msg throws and lands in the catch with the same code.
			if (json.getInt("state") != 1) {
				loginListener.onFailture(203, json.getString("msg"));
				return;
			}
			JSONObject user = json.getJSONObject("data");
			// Stored before the activation dialog, because the activation and order requests read
			// the token through Util.getToken.
			Util.setUserid(context, user.getString("uid"));
			Util.setUsername(context, user.getString("uname"));
			Util.setToken(context, user.getString("token"));
			Bundle bundle = new Bundle();
			bundle.putString("userid", user.getString("uid"));
			bundle.putString("username", user.getString("uname"));
			bundle.putString("token", user.getString("token"));
			// isNull is true both when beta is absent and when it is JSON null; any other value
			// shows the dialog, and the game gets the bundle only through
			// ActivationSuccessCallback.
			if (user.isNull("beta")) {
				loginListener.onSuccess(bundle);
			} else {
				new SQActivationCodeDialog(context, new ActivationSuccessCallback(this, loginListener, bundle)).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached on malformed JSON or a missing data, uid, uname or token.
			loginListener.onFailture(203, "登录失败");
		}
	}

	/** 37登录的结果：需要激活码（bundle带beta）时先激活，再交给游戏 */
	void sqLoginSuccess(Context context, SQResultListener listener, Bundle bundle) {
		String beta = bundle.getString("beta");
		// Null or empty beta means no activation is needed.
		if (beta == null || "".equals(beta)) {
			listener.onSuccess(bundle);
		} else {
			new SQActivationCodeDialog(context, new ActivationCodeSuccessCallback(this, listener, bundle)).show();
		}
	}

	/** 游戏的切换帐号回调：37悬浮窗上的切换帐号结果直接交给它 */
	public void setSwitchAccountListener(SQResultListener sqResultListener) {
		// Replaces whatever login listener the core had, including the one changeAccount sets, and
		// vice versa; the last call wins.
		sq.wan.setLoginListener(new FloatWindowSwitchListener(sqResultListener));
	}

	/** 切换帐号：之后玩家在37悬浮窗上切换帐号，结果像登录一样交给这个回调；渠道子类接着做渠道的切换 */
	public void changeAccount(Context context, SQResultListener sqResultListener) {
		sendLogPlatform("platform --> changeAccount");
		// Only registers the listener; the switch happens when the player uses the float window.
		sq.wan.setLoginListener(new SwitchAccountListener(this, context, sqResultListener));
	}

	/**
	 * 支付：金额由玩家输入时先确认再以0元重新支付（金额在支付页面输入）；否则下单，应答由PayRequestCallback处理
	 */
	public void pay(Context context, String doid, String dpt, String dcn, String dsid, String dsname, String dext,
			String drid, String drname, int drlevel, float dmoney, int dradio, SQResultListener payListener) {
		sendLogPlatform("platform --> pay --> doid=" + doid + ", dmoney=" + dmoney);
		if (isNeedInputMoney) {
			// Cleared before the dialog, so the next pay call, whether confirmed or not, takes the
			// order path instead of showing this dialog again.
			isNeedInputMoney = false;
			// Confirm runs PayRetryListener, which is given no dmoney; cancel goes to
			// CancelClickListener.
			new AlertDialog.Builder(context).setTitle("提示").setMessage("充值金额将在支付页面输入，是否继续？")
					.setPositiveButton("确定", new SuccessClickListener(this, new PayRetryListener(this, context, doid,
							dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dradio, payListener)))
					.setNegativeButton("取消", new CancelClickListener(this)).show();
			return;
		}
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("doid", doid);
		order.put("dpt", dpt);
		order.put("dcn", dcn);
		order.put("dsid", dsid);
		order.put("dsname", dsname);
		order.put("dext", dext);
		order.put("drid", drid);
		order.put("drname", drname);
		// Numbers become strings by concatenation: drlevel 10 gives "10", and dmoney 6 gives
		// "6.0".
		order.put("drlevel", drlevel + "");
		order.put("dmoney", dmoney + "");
		order.put("dradio", dradio + "");
		// No progress dialog is shown; MRequestManager adds the stored login token before posting.
		new MRequestManager(context).orderRequest(order, new PayRequestCallback(this, context, doid, dpt, dcn, dsid,
				dsname, dext, drid, drname, drlevel, dmoney, dradio, payListener), false);
	}

	/**
	 * The base versions from here on only log, so a channel that needs more must override them.
	 */
	public void logout(Context context, SQResultListener logoutListener) {
		sendLogPlatform("platform --> logout");
	}

	public void showExitDailog(Context context, SQResultListener sqResultListener) {
		sendLogPlatform("platform --> showExitDailog");
	}

	public void creatRoleInfo(HashMap<String, String> info) {
		sendLogPlatform("platform --> creatRoleInfo --> " + info);
	}

	public void submitRoleInfo(HashMap<String, String> info) {
		sendLogPlatform("platform --> submitRoleInfo --> " + info);
	}

	public void upgradeRoleInfo(HashMap<String, String> info) {
		sendLogPlatform("platform --> upgradeRoleInfo --> " + info);
	}

	public void onResume() {
		sendLogPlatform("platform --> onResume");
	}

	public void onPause() {
		sendLogPlatform("platform --> onPause");
	}

	public void onDestroy() {
		sendLogPlatform("platform --> onDestroy");
	}
}
