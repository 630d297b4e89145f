/*
 * Drives each account operation through ObterexAccountWrapper and checks the first message the
 * game receives. Covers session open and resume, express, email, social and U8 login, bind and
 * unbind, and the user center. launch models one start of the game, so a test can call it several
 * times to see what survives between starts. send clears the shared UnityPlayer.messages list
 * before each call, so index 0 is always the reply to that call. Steps inside a test depend on
 * each other: later logins, binds and unbinds rely on the accounts and bindings that earlier steps
 * created.
 */
package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.TestHost;
import social.SocialPlatform;

import java.util.HashMap;
import java.util.Map;

/** The account jobs, from ObterexAccountWrapper to the message the game receives. */
@RunWith(RobolectricTestRunner.class)
public class ObterexAccountTest {
    /**
     * Login types passed to login(int), which are also the item positions in the platform picker
     * dialog opened by clickOnItem. Social platforms continue after FACEBOOK in the order
     * facebook, vk, wechat, googleplus, so googleplus is 5.
     */
    private static final int EXPRESS = 0, EMAIL = 1, FACEBOOK = 2, VK = 3;

    /**
     * Host given to setSDKPassportServerEndpoint on every launch. A test can change it between
     * launches to point later launches at a host that cannot be reached.
     */
    private String passport;

    @Before
    public void setUp() {
        passport = TestHost.backend().domain();
    }

    /** One launch of the game: install, then openSession; returns the OnAccountOpenSession line. */
    private String launch(final String configTs) {
        Activity activity = TestHost.setUp(ObterexAccountWrapper.class, ObterexAccount.class, SocialPlatform.class);
        ObterexSdkWrapper.setSDKPassportServerEndpoint(passport);
        // A non-null configTs also sets account_cache_timeout to 3600 with that timestamp.
        // keptSession... uses this to put the launch inside or outside the cache window.
        if (configTs != null) {
            ObterexSdkWrapper.obterexSDKInit("{\"account_cache_timeout\":3600}", configTs);
        }
        TestHost.installSdk(activity);
        ObterexAccountWrapper.setGameObject("Game");
        // openSession is the last step of a launch, and its reply says whether a stored session
        // was picked up.
        return send(ObterexAccountWrapper::openSession);
    }

    /** Runs the call and returns the first message the game then receives, as Game.Method(arg). */
    private static String send(Runnable call) {
        // The list is cleared under the same lock used to read it. A reply left over from an
        // earlier call would otherwise be returned as this call's reply.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        call.run();
        // Replies can arrive after call.run() returns, so this waits until at least one message
        // exists.
        TestHost.waitFor("a message to the game", () -> !UnityPlayer.messages.isEmpty());
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.get(0);
        }
    }

    /** The JSON argument of a message, after checking its method. */
    private static JSONObject arg(String method, String line) throws Exception {
        assertTrue(line, line.startsWith("Game." + method + "("));
        // Cuts the JSON out of "Game.Method(...)". For "Game.OnAccountLoginSuccess({...})" the
        // start is method.length() + 6, which skips "Game." (5 characters) and "(" (1 character).
        // The end is length - 1, which drops the closing ")".
        return new JSONObject(line.substring(method.length() + 6, line.length() - 1));
    }

    private static void assertError(String method, ObterexError error, String line) throws Exception {
        assertEquals(error.getIntValue(), arg(method, line).getInt("errorCode"));
    }

    private static String fpid(String line) throws Exception {
        return arg("OnAccountLoginSuccess", line).getString("fpid");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openSessionResumesTheLastLoginOnTheNextLaunch() throws Exception {
        // On the first launch nothing is stored yet. The express login that follows stores a
        // session, which the second launch must resume with the same fpid, and which must also
        // become ObterexSdk.currentUserId.
        assertEquals("Game.OnAccountOpenSession({\"is_logged_in\":false})", launch(null));
        String fpid = fpid(send(() -> ObterexAccountWrapper.login(EXPRESS)));

        assertEquals("Game.OnAccountOpenSession({\"is_logged_in\":true})", launch(null));
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        assertEquals(fpid, ObterexAccount.getInstance().getSession().fpid);
        assertEquals(fpid, ObterexSdk.currentUserId);
    }

    /** A Java game's install settings for the sandbox point the accounts at the sandbox passport they name. */
    @Test
    public void sandboxSettingsNameThePassport() throws Exception {
        Activity activity = TestHost.setUp(ObterexAccountWrapper.class, ObterexAccount.class, SocialPlatform.class);
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("environment", "sandbox");
        settings.put("passport_client_api_endpoint", "https://" + passport + "/client_api.php");
        ObterexSdkWrapper.setSDKConfigServerEndpoint(passport);
        // A one-element array, so the anonymous listener can set a flag that waitFor polls.
        final boolean[] installed = new boolean[1];
        ObterexSdk.install(activity, TestHost.GAME_ID, TestHost.GAME_KEY, settings, new ObterexSdk.OnInstallSdkListener() {
            public void onSuccess() {
                installed[0] = true;
            }

            public void onError(ObterexError error) {
            }
        });
        TestHost.waitFor("install", () -> installed[0]);
        ObterexAccountWrapper.setGameObject("Game");
        send(ObterexAccountWrapper::openSession);
        assertTrue(arg("OnAccountLoginSuccess", send(() -> ObterexAccountWrapper.login(EXPRESS))).has("session_key"));
    }

    @Test
    public void keptSessionIsUsedWithoutThePassportOnlyWithinTheCacheTimeout() throws Exception {
        launch(null);
        send(() -> ObterexAccountWrapper.login(EXPRESS));
        // From here the passport cannot be reached. The first launch is at the current time,
        // inside the 3600 s window, so the kept session is used without contacting the passport.
        // The second launch is 3601 * 1000 ms, that is 3,601,000 ms, later, just past the window,
        // so the session is dropped. A fresh express login then fails to connect.
        passport = "localhost:1";
        assertEquals("Game.OnAccountOpenSession({\"is_logged_in\":true})",
                launch(String.valueOf(System.currentTimeMillis())));
        assertEquals("Game.OnAccountOpenSession({\"is_logged_in\":false})",
                launch(String.valueOf(System.currentTimeMillis() + 3601 * 1000L)));
        assertError("OnAccountLoginError", ObterexError.FailedToConnectToAccountServer,
                send(() -> ObterexAccountWrapper.login(EXPRESS)));
    }

    @Test
    public void expressGivesTheDeviceItsAccountAndANewOneOnRequest() throws Exception {
        launch(null);
        // login() with no type opens the platform picker, and clicking the EXPRESS item logs in as
        // express.
        ObterexAccountWrapper.login();
        String first = send(() -> shadowOf(dialog()).clickOnItem(EXPRESS));
        assertTrue(arg("OnAccountLoginSuccess", first).has("session_key"));
        assertEquals("express", ContextUtils.getCurrentUser().getAccountType());
        // The created_ts entry in local storage is expected to mention the fpid of the express
        // account.
        assertTrue(LocalStorageUtils.retrieve("created_ts", "").contains(fpid(first)));

        send(ObterexAccountWrapper::logout);
        // After a logout, express login returns the device's existing account.
        // createNewExpressAccount must give a different fpid, and later express logins then return
        // that new one.
        assertEquals(fpid(first), fpid(send(() -> ObterexAccountWrapper.login(EXPRESS))));
        String created = fpid(send(ObterexAccountWrapper::createNewExpressAccount));
        assertNotEquals(fpid(first), created);
        send(ObterexAccountWrapper::logout);
        assertEquals(created, fpid(send(() -> ObterexAccountWrapper.login(EXPRESS))));
        // A second login while one is already active is refused.
        assertError("OnAccountLoginError", ObterexError.UserAlreadyLoggedIn,
                send(() -> ObterexAccountWrapper.login(EXPRESS)));
    }

    @Test
    public void emailRegisterLoginAndResetPassword() throws Exception {
        launch(null);
        // The registration logs the user in, so it returns an fpid. Logging out afterwards lets
        // the error cases below run while logged out.
        String fpid = fpid(send(() -> ObterexAccountWrapper.registerWithEmail("ann@example.com", "secret1")));
        send(ObterexAccountWrapper::logout);

        assertError("OnAccountLoginError", ObterexError.EmailExisted,
                send(() -> ObterexAccountWrapper.registerWithEmail("ann@example.com", "other")));
        assertError("OnAccountLoginError", ObterexError.WrongPassword,
                send(() -> ObterexAccountWrapper.loginWithEmail("ann@example.com", "wrong")));
        ObterexAccountWrapper.login(EMAIL);
        // The email form is the dialog's custom view, with the email field at child 0 and the
        // password field at child 1. The positive button submits the form.
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("ann@example.com");
        ((EditText) form.getChildAt(1)).setText("secret1");
        assertEquals(fpid, fpid(send(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick())));
        assertEquals("ann@example.com", ContextUtils.getCurrentUser().getEmail());

        // The success message carries the plain email, not JSON, so it is compared as a whole
        // line.
        assertEquals("Game.OnAccountResetPasswordSuccess(ann@example.com)",
                send(() -> ObterexAccountWrapper.resetPassword("ann@example.com")));
        assertError("OnAccountResetPasswordError", ObterexError.EmailNotFound,
                send(() -> ObterexAccountWrapper.resetPassword("bob@example.com")));
    }

    @Test
    public void socialLoginThroughEachPlatformAndU8() throws Exception {
        launch(null);
        String[] types = {"facebook", "vk", "wechat", "googleplus"};
        for (int i = 0; i < types.length; i++) {
            // Signing in on the platform first lets the SDK's platform login succeed with that id
            // and token.
            SocialPlatform.signIn(types[i], "id-" + types[i], "token-" + types[i]);
            // A final copy is needed for the lambda. FACEBOOK + i gives 2, 3, 4 and 5 for
            // facebook, vk, wechat and googleplus.
            final int type = FACEBOOK + i;
            JSONObject session = arg("OnAccountLoginSuccess", send(() -> ObterexAccountWrapper.login(type)));
            assertEquals("id-" + types[i], session.getJSONObject("bindings").getString(types[i]));
            assertEquals("id-" + types[i], ContextUtils.getCurrentUser().getSocialId());
            // Each platform logs out before the next one, since logging in while already logged in
            // would be refused.
            send(ObterexAccountWrapper::logout);
        }
        assertTrue(arg("OnAccountLoginSuccess", send(() -> ObterexAccountWrapper.loginWithU8("7", "42", "u8-token")))
                .has("session_key"));
    }

    @Test
    public void socialSignInThatDoesNotHappenGivesThePlatformsCode() throws Exception {
        // No platform sign-in is prepared here, so each login fails with the platform's own error.
        launch(null);
        assertError("OnAccountLoginError", ObterexError.FacebookUserCanceledAction,
                send(() -> ObterexAccountWrapper.login(FACEBOOK)));
        assertError("OnAccountLoginError", ObterexError.GooglePlusConnectionFailed,
                send(() -> ObterexAccountWrapper.login(5)));
    }

    @Test
    public void bindAndUnbind() throws Exception {
        launch(null);
        // Binding needs a logged-in user.
        assertError("OnAccountBindAccountError", ObterexError.UserNotLoggedIn,
                send(() -> ObterexAccountWrapper.bind(FACEBOOK)));
        send(() -> ObterexAccountWrapper.login(EXPRESS));
        SocialPlatform.signIn("facebook", "fb-1", "t");
        SocialPlatform.signIn("vk", "vk-1", "t");
        ObterexAccountWrapper.bind();
        // bind() without a type opens the platform picker; FACEBOOK is picked there.
        JSONObject bound = arg("OnAccountBindAccountSuccess", send(() -> shadowOf(dialog()).clickOnItem(FACEBOOK)));
        assertEquals("fb-1", bound.getJSONObject("bindings").getString("facebook"));
        assertError("OnAccountBindAccountError", ObterexError.AccountBound,
                send(() -> ObterexAccountWrapper.bind(FACEBOOK)));

        // The new express account becomes the current user, and fb-1 is still bound to the first
        // account. Binding facebook again must therefore fail as bound to another account, while
        // vk is still free.
        send(ObterexAccountWrapper::createNewExpressAccount);
        assertError("OnAccountBindAccountError", ObterexError.AccountBoundToOther,
                send(() -> ObterexAccountWrapper.bind(FACEBOOK)));
        arg("OnAccountBindAccountSuccess", send(() -> ObterexAccountWrapper.bind(VK)));
        // Unbinding must name the id that is actually bound: vk-2 does not match vk-1. After vk-1
        // is removed, a further unbind finds nothing.
        assertError("OnAccountUnbindAccountError", ObterexError.PlatformIdFpidMismatch,
                send(() -> ObterexAccountWrapper.unbind(VK, "vk-2")));
        assertFalse(arg("OnAccountUnbindAccountSuccess", send(() -> ObterexAccountWrapper.unbind(VK, "vk-1")))
                .getJSONObject("bindings").has("vk"));
        assertError("OnAccountUnbindAccountError", ObterexError.PlatformInfoNotFound,
                send(() -> ObterexAccountWrapper.unbind(VK)));

        // Logging in with facebook reaches the first account, through fb-1, and that account can
        // remove its own facebook binding.
        send(ObterexAccountWrapper::logout);
        send(() -> ObterexAccountWrapper.login(FACEBOOK));
        assertFalse(arg("OnAccountUnbindAccountSuccess", send(() -> ObterexAccountWrapper.unbind(FACEBOOK)))
                .getJSONObject("bindings").has("facebook"));
    }

    @Test
    public void userCenterSwitchAccountAndLogout() throws Exception {
        launch(null);
        String fpid = fpid(send(() -> ObterexAccountWrapper.login(EXPRESS)));
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        ObterexAccountWrapper.showUserCenter();
        // The negative button closes the user center and reports the current fpid.
        assertEquals(fpid, arg("OnAccountCloseUserCenter",
                send(() -> dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick())).getString("fpid"));

        // A switch that fails on the platform must leave the current session untouched.
        assertError("OnAccountSwitchAccountError", ObterexError.FacebookUserCanceledAction,
                send(() -> ObterexAccountWrapper.switchAccount(FACEBOOK)));
        assertEquals(fpid, ObterexAccount.getInstance().getSession().fpid);
        SocialPlatform.signIn("facebook", "fb-9", "t");
        ObterexAccountWrapper.showUserCenter();
        // With facebook signed in as fb-9, the positive button leads to the platform picker.
        // Picking FACEBOOK there switches to a different fpid.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle(0);
        assertNotEquals(fpid, fpid(send(() -> shadowOf(dialog()).clickOnItem(FACEBOOK))));

        ObterexAccountWrapper.showUserCenter();
        // The neutral button logs out, and the next launch must not find a session.
        assertEquals("Game.OnAccountLogout()", send(() -> dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()));
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
        assertEquals("Game.OnAccountOpenSession({\"is_logged_in\":false})", launch(null));
    }
}
