/*
 * Runs BelvaZoCore's public calls under Robolectric the way a game would. TestHost prepares the
 * classes, the Downjoy SDK class and an HTTP backend, and setUp writes the backend's URLs into
 * ApiUrls. Each test drives a flow, then uses answer to press buttons on Downjoy's alert dialogs
 * and check to read and confirm SQCheckDialog self-check dialogs, letting the looper run between
 * steps. Results arrive through Result, which keeps the last success bundle or failure code and
 * message and counts calls, so a missing callback can be told apart from a repeated one.
 */
package com.belvazo.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import backend.BackendServer;
import backend.MsdkServer;

import com.belvazo.msdk.api.ApiUrls;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Dcn;
import com.belvazo.msdk.api.sdk.Platform;
import com.belvazo.msdk.selfcheck.SQSelfCheckHelp;
import com.belvazo.msdk.selfcheck.SelfCheck;
import com.belvazo.msdk.views.SQActivationCodeDialog;
import com.belvazo.msdk.views.SQCheckDialog;
import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.ralrotia.core.BelvaZo;
import com.ralrotia.core.SdkManager;
import com.ralrotia.utils.Util;
import com.ralrotia.views.PayWebDialog;

import host.TestHost;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The msdk's jobs, driven from BelvaZoCore as a game calls it, against Downjoy's and the server's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BelvaZoCoreTest {
	private Activity activity;
	/**
	 * Used by init() and by the self-check tests; its calls count shows how often the game's init
	 * callback fired.
	 */
	private final Result init = new Result();

	@Before
	public void setUp() {
		// Lists the classes TestHost prepares for each test, including SdkManager and Downjoy,
		// whose static state the tests read.
		activity = TestHost.setUp(BelvaZoCore.class, Platform.class, Dcn.class, SelfCheck.class, Downjoy.class,
				MsdkServer.class, ApiUrls.class, SdkManager.class, BelvaZo.class);
		activity.setContentView(new FrameLayout(activity));
		// Grants INTERNET through the application's shadow before any request is made.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		BackendServer server = TestHost.backend();
		// Points the SDK's token check, order and activation URLs at the local backend, so every
		// request in the tests goes there.
		ApiUrls.verifyTokenUrl = server.httpBase() + "/msdk/verifyToken";
		ApiUrls.orderUrl = server.httpBase() + "/msdk/order";
		ApiUrls.activationUrl = server.httpBase() + "/msdk/activate";
	}

	@Test
	public void initSetsUpCoreAndDownjoyAndTellsGameOnce() {
		init();
		// After the first callback, idles another 200 ms so that a duplicate call would be counted
		// before the assertion of exactly one.
		TestHost.idle(200);
		assertEquals(1, init.calls);
		assertNotNull(init.ok);
		assertTrue(SdkManager.isInitialized);
		assertEquals("appkey", Util.getAppKey(activity));
	}

	@Test
	public void loginThroughDownjoyChecksTokenWithServer() {
		init();
		Result login = login("u1", "t1");
		assertEquals(1, login.calls);
		// The SDK username is the Downjoy umid with a dcn_ prefix, so u1 becomes dcn_u1. The
		// returned token equals the one Util stored.
		assertEquals("dcn_u1", login.ok.getString("username"));
		assertFalse(login.ok.getString("userid").isEmpty());
		assertEquals(Util.getToken(activity), login.ok.getString("token"));
	}

	@Test
	public void payThroughDownjoyFailsUnpaidAndSucceedsPaid() {
		init();
		login("u1", "t1");
		Result unpaid = pay();
		// The first pay runs while Downjoy is unpaid, so it fails with 203 and the stored pay code
		// is 0.
		answer("当乐支付", true);
		assertEquals(203, unpaid.code);
		assertEquals("0", Util.getCodeOfPay(activity));
		// Switching Downjoy to paid makes the same order succeed, with exactly one callback.
		Downjoy.getInstance().setPaid(true);
		Result paid = pay();
		answer("当乐支付", true);
		assertNotNull(paid.ok);
		assertEquals(1, paid.calls);
	}

	@Test
	public void changeAccountLogsInAgainAndExitCancelStaysInGame() {
		init();
		login("u1", "t1");
		// u2 is signed in on Downjoy before changeAccount, so the re-login returns dcn_u2.
		Downjoy.getInstance().signIn(new LoginInfo("u2", "dj2", "nick2", "t2"));
		Result switched = new Result();
		BelvaZoCore.changeAccount(activity, switched);
		answer("当乐登录", true);
		TestHost.waitFor("switch", () -> switched.calls > 0);
		assertEquals("dcn_u2", switched.ok.getString("username"));
		Result exit = new Result();
		// Pressing the negative button on the exit dialog reports 203 and must leave the activity
		// running.
		BelvaZoCore.showExitDailog(activity, exit);
		answer("退出游戏", false);
		assertEquals(203, exit.code);
		assertFalse(activity.isFinishing());
		Result logout = new Result();
		// logout shows the same exit dialog, and cancelling it reports the cancel message. Each
		// listener already got at least one call, so a total of 2 means exactly one call each.
		BelvaZoCore.logout(activity, logout);
		answer("退出游戏", false);
		assertEquals("取消退出", logout.msg);
		assertEquals(2, exit.calls + logout.calls);
	}

	@Test
	public void logoutInsideDownjoySwitchesToTheNextAccountThroughTheListenerSetOnInit() {
		final Result switched = new Result();
		// The switch-account listener is registered from inside the init success callback, where a
		// game would set it.
		BelvaZoCore.init(activity, new InitBean("appkey", "appid", "merchant", "1"), new Result() {
			public void onSuccess(Bundle bundle) {
				BelvaZoCore.setSwitchAccountListener(switched);
				super.onSuccess(bundle);
			}
		});
		TestHost.idle(200);
		login("u1", "t1");
		// Logging out inside Downjoy and then signing in u2 brings up a new Downjoy login dialog.
		// Confirming it reaches the switch listener, not a login Result.
		Downjoy.getInstance().logoutInDownjoy();
		Downjoy.getInstance().signIn(new LoginInfo("u2", "dj2", "nick2", "t2"));
		answer("当乐登录", true);
		TestHost.waitFor("switch", () -> switched.calls > 0);
		assertEquals("dcn_u2", switched.ok.getString("username"));
		assertEquals(Util.getToken(activity), switched.ok.getString("token"));
	}

	@Test
	public void roleInfoReachesDownjoyWithValidTimestamps() {
		init();
		// Role data reaches Downjoy as a pipe-joined string: server id, server name, role id, role
		// name, creation time, level time and role level. A 10-digit seconds value becomes
		// milliseconds (1500000000 to 1500000000000) and a 13-digit value is kept. A null level
		// time takes the creation time, and 123 or abc become -1.
		BelvaZoCore.creatRoleInfo(role("1500000000", null));
		assertEquals("S1|测试服|R1|张三|1500000000000|1500000000000|10", Downjoy.getInstance().getLastRoleData());
		BelvaZoCore.submitRoleInfo(role("1500000000123", "1600000000"));
		assertEquals("S1|测试服|R1|张三|1500000000123|1600000000000|10", Downjoy.getInstance().getLastRoleData());
		BelvaZoCore.upgradeRoleInfo(role("123", "abc"));
		assertEquals("S1|测试服|R1|张三|-1|-1|10", Downjoy.getInstance().getLastRoleData());
	}

	@Test
	public void lifecycleReachesDownjoy() {
		init();
		// onResume records the init activity as Downjoy's resumed activity, onPause clears it, and
		// onDestroy marks Downjoy destroyed.
		BelvaZoCore.onResume();
		assertEquals(activity, Downjoy.getInstance().getResumedActivity());
		BelvaZoCore.onPause();
		assertNull(Downjoy.getInstance().getResumedActivity());
		BelvaZoCore.onDestroy();
		assertTrue(Downjoy.getInstance().isDestroyed());
	}

	@Test
	public void selfCheckShowsEachCheckAndRunsTheCallWhenConfirmed() {
		// Self-check mode is set before init, so init first shows a parameter dialog and goes on
		// only after it is confirmed.
		BelvaZoCore.setSelfCheckMode(true);
		BelvaZoCore.init(activity, new InitBean("appkey", "appid", "merchant", "1"), init);
		assertEquals("gameid=1000\n开发商普通密钥匙=appkey", check("请检查以下参数", true));
		TestHost.waitFor("init", () -> init.calls > 0);
		// Once init has finished, self-check starts SQSelfCheckHelp for a result.
		assertEquals(SQSelfCheckHelp.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Before login, creating role info shows an Error dialog instead of reaching Downjoy.
		BelvaZoCore.creatRoleInfo(role("1500000000", "1500000000"));
		assertEquals("请先登录!", check("Error", true));
		login("u1", "t1");
		HashMap<String, String> role = role("1500000000", "1500000000");
		// A missing key is reported as a null field. Empty values get a separate dialog, in which
		// an empty vip level is accepted but an empty role id is not. Neither case reaches
		// Downjoy, as the null last role data below shows.
		role.remove(BelvaZoCore.INFO_VIPLEVEL);
		BelvaZoCore.creatRoleInfo(role);
		assertTrue(check("下列参数为null", true).startsWith("会员等级vip(BelvaZoCore.INFO_VIPLEVEL)\n"));
		role.put(BelvaZoCore.INFO_VIPLEVEL, "");
		role.put(BelvaZoCore.INFO_ROLEID, "");
		BelvaZoCore.creatRoleInfo(role);
		assertEquals("角色id(BelvaZoCore.INFO_ROLEID)\n", check("下列字段不可为空", true));
		assertNull(Downjoy.getInstance().getLastRoleData());
		role.put(BelvaZoCore.INFO_ROLEID, "R1");
		// With every field valid, the values are shown for review and, once confirmed, reach
		// Downjoy.
		BelvaZoCore.submitRoleInfo(role);
		assertTrue(check("请检查下列字段的真实性", true).contains("角色id=R1"));
		assertTrue(Downjoy.getInstance().getLastRoleData().startsWith("S1|测试服|R1|"));
	}

	@Test
	public void selfCheckChecksPayParametersLifecycleAndLoginResult() {
		BelvaZoCore.setSelfCheckMode(true);
		BelvaZoCore.init(activity, new InitBean("appkey", "appid", "merchant", "1"), init);
		check("请检查以下参数", true);
		TestHost.waitFor("init", () -> init.calls > 0);
		Result failed = new Result();
		// No Downjoy user is signed in, so confirming the login dialog fails with 203 and
		// self-check shows the failure.
		BelvaZoCore.login(activity, failed);
		answer("当乐登录", true);
		assertEquals(203, failed.code);
		assertEquals("主动取消或网络异常", check("登录失败", true));
		login("u1", "t1");
		Result pay = new Result();
		// A null order id and role level -1 are both reported in one error dialog, numbered by
		// argument position, from parameter 2 (doid) to parameter 10 (level).
		BelvaZoCore.pay(activity, null, "60元宝", "元宝", "S1", "测试服", "ext", "R1", "张三", -1, 6f, 10, pay);
		String errors = check("参数错误", true);
		assertTrue(errors.startsWith("参数2：订单号doid不可为null") && errors.endsWith("参数10：角色等级错误-1级\n"));
		BelvaZoCore.pay(activity, "A1", "60元宝", "元宝", "S1", "测试服", "ext", "R1", "张三", 10, 6f, 10, pay);
		assertTrue(check("请检查下列参数", true).startsWith("订单号：A1\n"));
		// Cancelling Downjoy's pay dialog gives 205, unlike the 203 of an unpaid order.
		answer("当乐支付", false);
		assertEquals(205, pay.code);
		// The first exit check lists the lifecycle calls not forwarded yet. After all seven are
		// called, the exit dialog comes up directly.
		BelvaZoCore.showExitDailog(activity, new Result());
		assertEquals("onRestart()  onStart()  onResume()  onPause()  onStop()  onActivityResult()  onNewIntent()",
				check("缺少以下生命周期接口", true));
		BelvaZoCore.onRestart();
		BelvaZoCore.onStart();
		BelvaZoCore.onResume();
		BelvaZoCore.onPause();
		BelvaZoCore.onStop();
		BelvaZoCore.onActivityResult(0, 0, null);
		BelvaZoCore.onNewIntent(null);
		Result exit = new Result();
		BelvaZoCore.showExitDailog(activity, exit);
		answer("退出游戏", false);
		assertEquals(203, exit.code);
	}

	@Test
	public void loginCancelFailureAndRejectedTokenGiveTheirCodes() {
		init();
		Result cancelled = new Result();
		BelvaZoCore.login(activity, cancelled);
		answer("当乐登录", false);
		assertEquals(205, cancelled.code);
		Result noUser = new Result();
		BelvaZoCore.login(activity, noUser);
		answer("当乐登录", true);
		assertEquals(203, noUser.code);
		// The server rejects an empty token with 203 and the token message, and the stored token
		// is left empty.
		Result rejected = login("u1", "");
		assertEquals(203, rejected.code);
		assertEquals("token校验失败", rejected.msg);
		assertEquals("", Util.getToken(activity));
	}

	@Test
	public void payGoesByTheServersAnswer() {
		init();
		// Paying before login fails with -1 and the not-logged-in message.
		Result notLoggedIn = pay();
		TestHost.waitFor("order", () -> notLoggedIn.calls > 0);
		assertEquals(-1, notLoggedIn.code);
		assertEquals("尚未登录，请登录", notLoggedIn.msg);
		login("u1", "t1");
		// MsdkServer's pay code chooses the route. -1 turns paying off with 203 and a toast; 2
		// opens the SDK's own PayWebDialog and is stored as the pay code.
		MsdkServer.setPayCode(-1);
		Result off = pay();
		TestHost.waitFor("order", () -> off.calls > 0);
		assertEquals(203, off.code);
		assertEquals("未开启支付功能!", ShadowToast.getTextOfLatestToast());
		MsdkServer.setPayCode(2);
		Result sq = pay();
		TestHost.waitFor("pay page", () -> ShadowDialog.getLatestDialog() instanceof PayWebDialog);
		assertEquals("2", Util.getCodeOfPay(activity));
		WebView page = ShadowDialog.getLatestDialog().findViewById(id("sy37_pay_webview"));
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url.startsWith(TestHost.backend().httpBase() + "/sqcore/pay?"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sqpay://result?state=1");
		assertEquals(Uri.parse(url).getQueryParameter("moid"), sq.ok.getString("moid"));
	}

	@Test
	public void loginNeedingActivationCodeSucceedsOnlyWithAValidCode() {
		init();
		// With a code registered on the server, login stops at the activation dialog. A wrong code
		// shows a toast and leaves login pending; the registered code completes login and closes
		// the dialog.
		MsdkServer.addActivationCode("CODE1");
		Result login = new Result();
		Downjoy.getInstance().signIn(new LoginInfo("u1", "dj", "nick", "t1"));
		BelvaZoCore.login(activity, login);
		answer("当乐登录", true);
		TestHost.waitFor("activation", () -> ShadowDialog.getLatestDialog() instanceof SQActivationCodeDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		activate(dialog, "WRONG");
		TestHost.waitFor("answer", () -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, login.calls);
		activate(dialog, "CODE1");
		TestHost.waitFor("login", () -> login.calls > 0);
		assertEquals("dcn_u1", login.ok.getString("username"));
		assertFalse(dialog.isShowing());
	}

	private void init() {
		BelvaZoCore.init(activity, new InitBean("appkey", "appid", "merchant", "1"), init);
		// Blocks until the init callback has fired at least once.
		TestHost.waitFor("init", () -> init.calls > 0);
	}

	private Result login(String umid, String token) {
		// Signs the user in on Downjoy first. The Downjoy id is dj_ plus umid, while the SDK
		// username comes from umid.
		Downjoy.getInstance().signIn(new LoginInfo(umid, "dj_" + umid, "nick", token));
		Result login = new Result();
		BelvaZoCore.login(activity, login);
		answer("当乐登录", true);
		TestHost.waitFor("login", () -> login.calls > 0);
		return login;
	}

	private Result pay() {
		Result result = new Result();
		BelvaZoCore.pay(activity, "A1", "60元宝", "元宝", "S1", "测试服", "ext", "R1", "张三", 10, 6f, 10, result);
		return result;
	}

	/** Waits for the stand-in's dialog with this title and presses its pay/login/exit or cancel button. */
	private void answer(String title, boolean positive) {
		// Waits until the latest alert dialog is showing with exactly this title, so an older
		// dialog or one still opening is not pressed.
		TestHost.waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		// Gives the looper 100 ms for the click's callbacks to run.
		TestHost.idle(100);
	}

	/** The self-check dialog showing now: checks its title, returns its message and confirms it if asked. */
	private String check(String title, boolean confirm) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is a showing SQCheckDialog, so an unexpected dialog in
		// between is caught.
		assertTrue(dialog instanceof SQCheckDialog && dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(id("dtips_title"))).getText().toString());
		String message = ((TextView) dialog.findViewById(id("dtips_message"))).getText().toString();
		if (confirm) {
			dialog.findViewById(id("dtips_positive")).performClick();
			// Runs the main looper so the action behind the confirm button finishes before the
			// method returns.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return message;
	}

	private void activate(Dialog dialog, String code) {
		((EditText) dialog.findViewById(id("sy37_activation_code_edit"))).setText(code);
		dialog.findViewById(id("sy37_activation_code_ok")).performClick();
	}

	/**
	 * Builds a full role map. createTime and levelTime can be null, seconds, milliseconds or
	 * invalid text, to test how they are converted.
	 */
	private static HashMap<String, String> role(String createTime, String levelTime) {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put(BelvaZoCore.INFO_SERVERID, "S1");
		info.put(BelvaZoCore.INFO_SERVERNAME, "测试服");
		info.put(BelvaZoCore.INFO_ROLEID, "R1");
		info.put(BelvaZoCore.INFO_ROLENAME, "张三");
		info.put(BelvaZoCore.INFO_ROLELEVEL, "10");
		info.put(BelvaZoCore.INFO_BALANCE, "0");
		info.put(BelvaZoCore.INFO_PARTYNAME, "");
		info.put(BelvaZoCore.INFO_VIPLEVEL, "0");
		info.put(BelvaZoCore.INFO_ROLE_TIME_CREATE, createTime);
		info.put(BelvaZoCore.INFO_ROLE_TIME_LEVEL, levelTime);
		return info;
	}

	private int id(String name) {
		// Looks up view ids by name in the app's resources, the same way the SDK finds its
		// layouts.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/**
	 * calls counts both success and failure, so waiting on calls > 0 covers either outcome. Only
	 * the latest values are kept.
	 */
	static class Result implements SQResultListener {
		Bundle ok;
		int code;
		String msg;
		int calls;

		public void onSuccess(Bundle bundle) {
			ok = bundle;
			calls++;
		}

		public void onFailture(int code, String msg) {
			this.code = code;
			this.msg = msg;
			calls++;
		}
	}
}
