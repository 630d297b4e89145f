/*
 * Robolectric tests of the BelvaZo facade and its SdkManager, reached as sdk.wan. They cover init,
 * login through the auto-login popup or AccountDialog, account changes, pay through a WebView
 * dialog, the float window service, logout and exit. setUp builds a fresh activity with a plain
 * game view, points RequestManager at the test backend, and adds the account alice/secret before
 * constructing BelvaZo. Widgets are found by resource name through Util.getIdByName. Listener
 * outcomes land in a Result whose calls counter the tests wait on. Work posted to the main looper
 * runs only when idle or idleFor is called, and idleFor also advances the popup's minimum display
 * time.
 */
package com.ralrotia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.SqCoreServer;

import host.TestHost;

import com.ralrotia.floatView.FloatViewManager;
import com.ralrotia.floatView.FloatWindowService;
import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.PasswordCipher;
import com.ralrotia.utils.Util;
import com.ralrotia.views.AccountDialog;
import com.ralrotia.views.PayWebDialog;
import com.ralrotia.widget.ExitDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The 37 core's jobs, driven through BelvaZo and its SdkManager as the msdk drives them. */
@RunWith(RobolectricTestRunner.class)
public class BelvaZoTest {
	private BackendServer server;
	private Activity activity;
	private BelvaZo sdk;
	/**
	 * Kept as fields so tests can inspect what the constructor reported and what a login answered.
	 */
	private final Result init = new Result();
	private final Result login = new Result();

	@Before
	public void setUp() {
		activity = TestHost.setUp(SdkManager.class, BelvaZo.class, RequestManager.class, IConfig.class, FloatViewManager.class);
		activity.setContentView(new FrameLayout(activity)); // the game's view
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		server = TestHost.backend();
		// Both URLs are static and one test points oauthLoginUrl elsewhere, so they are set again
		// before every test.
		RequestManager.loginUrl = server.httpBase() + "/sqcore/login";
		RequestManager.oauthLoginUrl = server.httpBase() + "/sqcore/oauth";
		SqCoreServer.addAccount("alice", "secret");
		// Built last, once the URLs and the account exist. init receives the constructor's
		// outcome.
		sdk = new BelvaZo(activity, "appkey", init);
	}

	@Test
	public void initCreatesSdkManagerAndReportsSuccess() {
		// A non-null wan and a success bundle in init show init finished, and the app key is
		// stored for Util.
		assertNotNull(sdk.wan);
		assertNotNull(init.ok);
		assertEquals("appkey", Util.getAppKey(activity));
	}

	@Test
	public void loginWithoutSavedLoginGoesThroughAccountDialog() {
		// Nothing is saved, so the popup path opens AccountDialog at once.
		sdk.wan.showAutoLoginPopup(login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccountDialog);
		type(dialog, "alice", "secret");
		click(dialog, "sy37_account_login");
		TestHost.waitFor("answer", () -> login.calls > 0);
		// The success bundle carries the username, a non-empty userid and the same token Util
		// stored.
		assertEquals("alice", login.ok.getString("username"));
		assertFalse(login.ok.getString("userid").isEmpty());
		assertEquals(Util.getToken(activity), login.ok.getString("token"));
		assertTrue(BelvaZo.isSQLoginSuccess);
		// A successful login also starts FloatWindowService.
		assertEquals(FloatWindowService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The password is stored encrypted; decrypting it gives back what was typed.
		assertEquals("secret", PasswordCipher.decrypt(Util.getPassword(activity)));
	}

	@Test
	public void changeAccountOpensDialogAndSavedAccountFillsIt() {
		logIn();
		sdk.wan.changeAccount(login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccountDialog);
		// Fields are cleared so the values asserted below can only come from the chosen saved row.
		type(dialog, "", "");
		click(dialog, "sy37_account_more");
		// The account list dialog appears only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog list = ShadowDialog.getLatestDialog();
		// Picking the row closes the list and fills both fields of the first dialog.
		list.findViewById(id("sy37_item_name")).performClick();
		assertFalse(list.isShowing());
		assertEquals("alice", text(dialog, "sy37_account_name"));
		assertEquals("secret", text(dialog, "sy37_account_pwd"));
	}

	@Test
	public void payShowsPayPageWhoseOutcomeReachesListener() throws Exception {
		logIn();
		// The pay page URL is stored through Util and points at the backend.
		Util.setNewPayUrl(activity, server.httpBase() + "/sqcore/pay");
		Result unpaid = pay("moid-unpaid");
		// Unpaid order: code 203 and the server's message, asserted verbatim, reach onFailture.
		assertEquals(203, unpaid.code);
		assertEquals("订单未支付", unpaid.msg);
		// Once the order is marked paid, the same flow ends in onSuccess.
		SqCoreServer.setPaid("moid-paid");
		Result paid = pay("moid-paid");
		assertNotNull(paid.ok);
		// After the looper runs, the pay dialog has closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SdkManager.isPayDialogShowing);
	}

	@Test
	public void floatWindowShowsHidesAndSwitchesAccount() {
		Result switched = new Result();
		// An account switch from the float window answers the listener set here.
		sdk.wan.setLoginListener(switched);
		sdk.wan.startFloatWindow(activity);
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(FloatWindowService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start. Building the service with the started intent is what
		// adds its float view.
		Robolectric.buildService(FloatWindowService.class, started).create();
		// The float view is the last view added to the window manager.
		View floatView = windowViews().get(windowViews().size() - 1);
		floatView.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccountDialog);
		type(dialog, "alice", "secret");
		click(dialog, "sy37_account_login");
		TestHost.waitFor("answer", () -> switched.calls > 0);
		assertEquals("alice", switched.ok.getString("username"));
		// hideFloatWindow removes the view and stops the service.
		sdk.wan.hideFloatWindow();
		assertFalse(windowViews().contains(floatView));
		assertEquals(FloatWindowService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

		sdk.wan.startFloatWindow(activity);
		ServiceController<FloatWindowService> service = Robolectric.buildService(FloatWindowService.class, shadowOf(activity).getNextStartedService()).create();
		View shown = windowViews().get(windowViews().size() - 1);
		// stopFloatWindow only stops the service. The view stays until the service is destroyed.
		sdk.wan.stopFloatWindow(activity);
		assertEquals(FloatWindowService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy(); // as the system does for the stopped service
		assertFalse(windowViews().contains(shown));
	}

	@Test
	public void logoutAndExitThroughBelvaZo() {
		logIn();
		Result out = new Result();
		// Logout first asks for confirmation; the positive button completes it.
		sdk.logout(out);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmed logout clears isSQLoginSuccess and the stored token, then calls onSuccess.
		assertFalse(BelvaZo.isSQLoginSuccess);
		assertEquals("", Util.getToken(activity));
		assertNotNull(out.ok);

		// A one-element array lets the anonymous callback set a flag the test can read.
		final boolean[] exit = new boolean[1];
		sdk.showExitDialog(new ExitDialog.ExitCallBack() {
			public void onExit() {
				exit[0] = true;
			}

			public void onCancel() {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView picture = dialog.findViewById(id("sy37_exit_image"));
		// The exit image loads from the backend in the background, so the test waits until it is a
		// bitmap.
		TestHost.waitFor("answer", () -> picture.getDrawable() instanceof BitmapDrawable);
		// Tapping the image starts an activity whose data is the backend's game URL.
		picture.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(server.httpBase() + "/sqcore/game", link.getDataString());
		// Confirm calls onExit.
		click(dialog, "sy37_exit_confirm");
		assertTrue(exit[0]);
	}

	// Rules of login
	@Test
	public void savedLoginLogsInByItselfAfterPopupMinDuration() {
		// A saved username and encrypted password make the popup log in without input.
		Util.setUsername(activity, "alice");
		Util.setPassword(activity, PasswordCipher.encrypt("secret"));
		// With 2000 ms, the answer is held until the popup has been showing that long.
		sdk.wan.popupMinDuration = 2000;
		sdk.wan.showAutoLoginPopup(login);
		assertTrue(sdk.wan.popup.isShowing());
		// A filled account file shows the server answer was handled, yet the listener has not been
		// called: it is still waiting out the 2000 ms.
		TestHost.waitFor("answer", () -> !AccountTools.getAccountsFromFile(activity).isEmpty());
		assertEquals(0, login.calls);
		// Advancing the main looper 2000 ms releases the held answer and closes the popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("alice", login.ok.getString("username"));
		assertFalse(sdk.wan.popup.isShowing());

		Result late = new Result();
		sdk.wan.showAutoLoginPopup(late);
		// Moving popupShowTime 3200 ms back puts the popup past its 2000 ms minimum, so the answer
		// goes out with no clock advance.
		sdk.wan.popupShowTime -= 3200; // the answer is handled 3.2 s after the popup opened
		TestHost.waitFor("late answer", () -> late.calls > 0);
		assertEquals("alice", late.ok.getString("username"));
		assertFalse(sdk.wan.popup.isShowing());

		Result hidden = new Result();
		String token = Util.getToken(activity);
		sdk.wan.showAutoLoginPopup(hidden);
		sdk.wan.popup.dismiss(); // the player leaves the popup with the back key
		// A changed token shows the login still ran. After the 2000 ms, the dismissed popup's
		// listener still gets the result.
		TestHost.waitFor("answer to the hidden popup", () -> !token.equals(Util.getToken(activity)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("alice", hidden.ok.getString("username"));
	}

	@Test
	public void oauthLoginTypeLogsInThroughOtherLoginRequest() {
		// Login type qq plus a stored openid, access token and nickname send the popup down the
		// oauth request instead of the password one. The popup text is asserted verbatim.
		SqCoreServer.addOauthAccount("qq", "openid-1", "access-1", "QQ玩家");
		Util.setLoginType(activity, "qq");
		Util.setOauthOpenID(activity, "openid-1");
		Util.setOauthAccessToken(activity, "access-1");
		Util.setOauthNickName(activity, "QQ玩家");
		sdk.wan.showAutoLoginPopup(login);
		View content = sdk.wan.popup.getContentView();
		assertEquals("QQ帐号登录中...", ((TextView) content.findViewById(id("textView2"))).getText().toString());
		// A non-empty refresh token marks the oauth answer as handled. The listener then waits out
		// popupMinDuration.
		TestHost.waitFor("answer", () -> !Util.getOauthRefreshToken(activity).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sdk.wan.popupMinDuration));
		assertEquals(Util.getToken(activity), login.ok.getString("token"));

		// With an unreachable oauth URL the request fails: the popup closes and AccountDialog
		// opens.
		RequestManager.oauthLoginUrl = server.httpBase() + "/sqcore/unreachable";
		sdk.wan.showAutoLoginPopup(new Result());
		TestHost.waitFor("request error", () -> ShadowDialog.getLatestDialog() instanceof AccountDialog);
		assertFalse(sdk.wan.popup.isShowing());
	}

	@Test
	public void wrongSavedPasswordShowsServerMessageAndReopensDialog() {
		// Wrong saved password: the server's message shows as a toast, the popup closes,
		// AccountDialog reopens, and the listener is never called.
		Util.setUsername(activity, "alice");
		Util.setPassword(activity, PasswordCipher.encrypt("wrong"));
		sdk.wan.showAutoLoginPopup(login);
		TestHost.waitFor("answer", () -> ShadowDialog.getLatestDialog() instanceof AccountDialog);
		assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(sdk.wan.popup.isShowing());
		assertEquals(0, login.calls);
	}

	@Test
	public void emptyFieldsOnlyShowToast() {
		// An empty password is caught before any request. A toast appears, the dialog stays open,
		// and isLoggingIn stays false.
		sdk.wan.showAccountDialog(login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, "alice", "");
		click(dialog, "sy37_account_login");
		assertEquals("请输入正确的帐号和密码。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(SdkManager.isLoggingIn);
	}

	// Rules of changing account
	@Test
	public void changeButtonCancelsPendingAutoLoginOfItsCall() {
		Util.setUsername(activity, "alice");
		Util.setPassword(activity, PasswordCipher.encrypt("secret"));
		sdk.wan.showAutoLoginPopup(new Result()); // an earlier call, with its own listener
		TestHost.waitFor("first answer", () -> !AccountTools.getAccountsFromFile(activity).isEmpty());
		// Once this first login completes, its token is the baseline for the change below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sdk.wan.popupMinDuration));
		String token = Util.getToken(activity);
		// btn_changeAccount opens AccountDialog and cuts off this call's listener. The pending
		// request still runs and changes the token.
		sdk.wan.showAutoLoginPopup(login);
		sdk.wan.popup.getContentView().findViewById(id("btn_changeAccount")).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccountDialog);
		TestHost.waitFor("answer", () -> !token.equals(Util.getToken(activity)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sdk.wan.popupMinDuration));
		// Even past the minimum duration, the cut-off auto-login never calls login.
		assertEquals(0, login.calls);
		type(dialog, "alice", "secret");
		click(dialog, "sy37_account_login");
		// Only the manual login through the dialog answers login.
		TestHost.waitFor("answer", () -> login.calls > 0);
		assertEquals("alice", login.ok.getString("username"));
	}

	@Test
	public void removingOnlySignedInAccountClearsStoredLogin() {
		// bob logs in, then alice, so alice is the signed-in account. In the list, row 0 is alice
		// and row 1 is bob.
		SqCoreServer.addAccount("bob", "pass");
		logIn("bob", "pass");
		logIn("alice", "secret");
		sdk.wan.showAccountDialog(login);
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, "sy37_account_more");
		shadowOf(Looper.getMainLooper()).idle();
		// The list dialog's content view holds the ListView as its first child.
		ListView rows = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		rows.getChildAt(1).findViewById(id("sy37_item_delete")).performClick(); // bob, not signed in
		// Deleting an account that is not signed in leaves the stored login and the name field as
		// they were.
		assertEquals("alice", Util.getUsername(activity));
		assertEquals("alice", text(dialog, "sy37_account_name"));
		// Runs pending work from the first delete before the second.
		shadowOf(Looper.getMainLooper()).idle();
		rows.getChildAt(0).findViewById(id("sy37_item_delete")).performClick(); // alice, signed in
		// Deleting the signed-in account clears the username, the token, the name field and the
		// account file.
		assertEquals("", Util.getUsername(activity));
		assertEquals("", Util.getToken(activity));
		assertEquals("", text(dialog, "sy37_account_name"));
		assertTrue(AccountTools.getAccountsFromFile(activity).isEmpty());
	}

	// Rules of pay
	@Test
	public void payNeedsServerIdAndLogin() throws Exception {
		Result noServer = new Result();
		// The first call has neither a server id nor a login and fails with 204, so the server id
		// is checked first. The second, with server 1 but no login, gets 201. Neither opens
		// PayWebDialog.
		sdk.wan.payWithListener(activity, "doid", "dpt", "dcn", "", "dext", "r1", "role", 1, 6f, 10, "m1", noServer);
		assertEquals(204, noServer.code);
		Result noLogin = new Result();
		sdk.wan.payWithListener(activity, "doid", "dpt", "dcn", "1", "dext", "r1", "role", 1, 6f, 10, "m1", noLogin);
		assertEquals(201, noLogin.code);
		assertFalse(ShadowDialog.getLatestDialog() instanceof PayWebDialog);
	}

	/** Plays the pay page in the WebView: follows its outcome redirect into the dialog's client. */
	private Result pay(String moid) throws Exception {
		Result result = new Result();
		// Server id 1 and a logged-in user get past both checks, so the pay dialog opens.
		sdk.wan.payWithListener(activity, "doid", "dpt", "dcn", "1", "dext", "r1", "role", 10, 6f, 10, moid, result);
		WebView webView = ShadowDialog.getLatestDialog().findViewById(id("sy37_pay_webview"));
		String url = shadowOf(webView).getLastLoadedUrl();
		// The pay page URL carries the moid and the current login token.
		assertTrue(url.contains("moid=" + moid) && url.contains("token=" + Util.getToken(activity)));
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so the 302 and its Location header can be read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Handing Location to the dialog's WebViewClient is how the outcome reaches the listener.
		// true means the client took the URL.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		return result;
	}

	private void logIn() {
		logIn("alice", "secret");
	}

	/**
	 * Logs in through AccountDialog, waits for the answer, then idles the looper so posted work
	 * finishes before the test goes on.
	 */
	private void logIn(String name, String password) {
		Result result = new Result();
		sdk.wan.showAccountDialog(result);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, name, password);
		click(dialog, "sy37_account_login");
		TestHost.waitFor("answer", () -> result.calls > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private java.util.List<View> windowViews() {
		// Views held by the application's window manager, which is where the float view is added.
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * Ids are looked up by name at run time rather than through a generated R class.
	 */
	private int id(String name) {
		return Util.getIdByName(name, "id", activity);
	}

	private void type(Dialog dialog, String name, String password) {
		((EditText) dialog.findViewById(id("sy37_account_name"))).setText(name);
		((EditText) dialog.findViewById(id("sy37_account_pwd"))).setText(password);
	}

	private String text(Dialog dialog, String name) {
		return ((TextView) dialog.findViewById(id(name))).getText().toString();
	}

	private void click(Dialog dialog, String name) {
		dialog.findViewById(id(name)).performClick();
	}

	/**
	 * Keeps the last outcome of either kind. calls counts both, so waiting on calls > 0 ends on
	 * success or failure alike.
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
