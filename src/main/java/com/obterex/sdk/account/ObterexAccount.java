package com.obterex.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import social.SocialPlatform;

/**
 * The account module: logs the player in through the passport (the device's express account,
 * email, or a social platform), keeps the session between launches, binds and unbinds accounts
 * and shows the user center. Results go to the Delegate.
 */
public class ObterexAccount extends BaseModule {
    private static final String LOG_TAG = ObterexAccount.class.getSimpleName();
    /**
     * Storage key of the kept session. keep writes it and logout wipes it.
     */
    private static final String KEY_SESSION = "fp_account_session";
    /**
     * The one instance, created eagerly when the class loads.
     */
    private static final ObterexAccount instance = new ObterexAccount();

    /**
     * Every path reports through the delegate without a null check, so setDelegate must come
     * before any account call.
     */
    private Delegate delegate;
    private ObterexSession session;

    /** Receives the results of the account calls. */
    public interface Delegate {
        void onOpenSession(boolean isLoggedIn);
        void onLoginSuccess(ObterexSession session);
        void onLoginError(ObterexError error);
        void onLogout();
        void onBindAccountSuccess(ObterexSession session);
        void onBindAccountError(ObterexError error);
        void onUnbindAccountSuccess(ObterexSession session);
        void onUnbindAccountError(ObterexError error);
        void onResetPasswordPending(String email);
        void onResetPasswordError(ObterexError error);
        void onCloseUserCenter();
        void onSwitchAccountError(ObterexError error, ObterexSession session);
    }

    /** The data of a passport answer with status 1, or the error. */
    private interface PassportListener {
        void onSuccess(JSONObject data) throws JSONException;
        void onError(ObterexError error);
    }

    /** The parameters that an account type logs in or binds with, or the error. */
    private interface CredentialsListener {
        void onCredentials(Map<String, String> credentials);
        void onError(ObterexError error);
    }

    private interface TypeListener {
        void onChoose(ObterexAccountType type);
    }

    /**
     * @return The account module
     */
    public static ObterexAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        this.moduleConfig = moduleConfig;
        moduleInitialized = true;
    }

    /**
     * @param delegate Receives the results of the account calls
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Resumes the session kept from an earlier launch. It is used as it is while less than
     * ObterexSdk.accountCacheTimeout seconds have passed since the passport last confirmed it
     * (counted to ObterexSdk.configServerTs when the config server gave one), and checked with the
     * passport otherwise. Reports onOpenSession.
     */
    public void openSession() {
        // null means nothing was kept, which reports not logged in.
        final ObterexSession kept = (ObterexSession) LocalStorageUtils.readObject(KEY_SESSION);
        if (kept == null) {
            delegate.onOpenSession(false);
            return;
        }
        // Times are in milliseconds. Example: timeout 3600, kept.ts 1,000,000 and now 3,500,000
        // give 2,500,000 < 3,600,000, so the session is reused without the passport.
        long now = ObterexSdk.configServerTs > 0 ? ObterexSdk.configServerTs : System.currentTimeMillis();
        // A kept ts later than now gives a negative difference and also counts as fresh.
        if (now - kept.ts < ObterexSdk.accountCacheTimeout * 1000) {
            // Reused as is with isNew false, so logNewUser is not called.
            start(kept, false);
            delegate.onOpenSession(true);
            return;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "check_session");
        parameters.put("session_key", kept.sessionKey);
        callPassport(parameters, new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                // The checked session keeps the kept account type, and its other fields come from
                // the answer.
                start(new ObterexSession(kept.accountType, data), false);
                delegate.onOpenSession(true);
            }

            @Override
            public void onError(ObterexError error) {
                // Any failure, a network error included, reports not logged in but leaves the kept
                // session stored, so the next openSession tries again.
                delegate.onOpenSession(false);
            }
        });
    }

    /**
     * @return Whether a player is logged in
     */
    public boolean isUserLoggedIn() {
        return session != null;
    }

    /**
     * @return The logged-in player's session, null when nobody is logged in
     */
    public ObterexSession getSession() {
        return session;
    }

    /**
     * Lets the player choose the account type, then logs in with it.
     */
    public void login() {
        chooseType(new TypeListener() {
            @Override
            public void onChoose(ObterexAccountType type) {
                login(type);
            }
        });
    }

    /**
     * Logs in with the type: express with the device, email with a form, social through the
     * platform's sign-in.
     * @param type The account type
     */
    public void login(ObterexAccountType type) {
        login(type, null);
    }

    /**
     * Logs in with the type. Reports onLoginSuccess or onLoginError.
     * @param type The account type
     * @param parameters For Email: "email" and "password"; null to ask the player
     */
    public void login(ObterexAccountType type, Map<String, String> parameters) {
        // Only one login at a time. switchAccount and createNewExpressAccount do not make this
        // check.
        if (session != null) {
            delegate.onLoginError(ObterexError.UserAlreadyLoggedIn);
            return;
        }
        // The chain is: get credentials, add the method, post to the passport, then start the
        // session in loggedIn.
        credentials(type, parameters, call(type.loginMethod, loggedIn(type, false)));
    }

    /**
     * Creates a new express account for this device, which the device logs in to from now on.
     * Reports onLoginSuccess or onLoginError.
     */
    public void createNewExpressAccount() {
        // There is no session check, so this can replace a logged-in session.
        credentials(ObterexAccountType.Express, null,
                call("create_new_express", loggedIn(ObterexAccountType.Express, false)));
    }

    /**
     * Creates an email account and logs in to it. Reports onLoginSuccess or onLoginError.
     * @param email The email
     * @param password The password
     */
    public void register(String email, String password) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", email);
        parameters.put("password", password);
        credentials(ObterexAccountType.Email, parameters,
                call("register_with_email", loggedIn(ObterexAccountType.Email, false)));
    }

    /**
     * Asks the passport to mail a password reset. Reports onResetPasswordPending or
     * onResetPasswordError.
     * @param email The account's email
     */
    public void resetPassword(final String email) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "reset_password");
        parameters.put("email", email);
        callPassport(parameters, new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onResetPasswordPending(email);
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onResetPasswordError(error);
            }
        });
    }

    /**
     * Forgets the session on this device. Reports onLogout.
     */
    public void logout() {
        // Memory and storage are cleared before the user info reset and the log. The delegate
        // hears last, when no session is left.
        session = null;
        LocalStorageUtils.wipe(KEY_SESSION);
        ContextUtils.getCurrentUser().reset();
        ObterexSdk.logUserLogout();
        delegate.onLogout();
    }

    /**
     * Lets the player choose the account type, then binds it.
     */
    public void bind() {
        chooseType(new TypeListener() {
            @Override
            public void onChoose(ObterexAccountType type) {
                bind(type);
            }
        });
    }

    /**
     * Binds an account of the type to the logged-in player. Reports onBindAccountSuccess or
     * onBindAccountError.
     * @param type The account type
     */
    public void bind(ObterexAccountType type) {
        if (session == null) {
            delegate.onBindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        Map<String, String> request = new HashMap<String, String>();
        request.put("method", "bind_account");
        request.put("session_key", session.sessionKey);
        request.put("account_type", type.getName());
        // With a null parameters map, an Email bind asks the player through the form. The
        // request's method, session_key and account_type win over credentials with the same key.
        credentials(type, null, call(request, updated(true)));
    }

    /**
     * Unbinds the logged-in player's account of the type.
     * @param type The account type
     */
    public void unbind(ObterexAccountType type) {
        unbind(type, null);
    }

    /**
     * Unbinds the logged-in player's account of the type. Reports onUnbindAccountSuccess or
     * onUnbindAccountError.
     * @param type The account type
     * @param platformIdOrEmail The bound platform id or email; null for whichever is bound
     */
    public void unbind(ObterexAccountType type, String platformIdOrEmail) {
        if (session == null) {
            delegate.onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "unbind_account");
        parameters.put("session_key", session.sessionKey);
        parameters.put("account_type", type.getName());
        // Without platform_id the passport picks whichever account of the type is bound.
        if (platformIdOrEmail != null) {
            parameters.put("platform_id", platformIdOrEmail);
        }
        // Unbinding needs no credentials, so it goes straight to the passport.
        callPassport(parameters, updated(false));
    }

    /**
     * Shows the logged-in player's session with switch account, logout and close. Closing
     * reports onCloseUserCenter.
     */
    public void showUserCenter() {
        if (session == null) {
            Log.w(LOG_TAG, "showUserCenter: no player is logged in");
            return;
        }
        // Not cancelable, so the dialog ends only through a button, and only Close reports
        // onCloseUserCenter.
        new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle("User center")
                .setMessage("ID: " + session.fpid + "\nAccount: " + session.accountType.getName()
                        + "\nBound: " + session.bindings)
                .setCancelable(false)
                .setPositiveButton("Switch account", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseType(new TypeListener() {
                            @Override
                            public void onChoose(ObterexAccountType type) {
                                switchAccount(type);
                            }
                        });
                    }
                })
                .setNeutralButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onCloseUserCenter();
                    }
                })
                .show();
    }

    /**
     * Logs in with another account of the type in place of the current one. Reports
     * onLoginSuccess, or onSwitchAccountError with the session kept.
     * @param type The account type
     */
    public void switchAccount(ObterexAccountType type) {
        // There is no session check. On failure the current session stays and is passed along with
        // the error.
        credentials(type, null, call(type.loginMethod, loggedIn(type, true)));
    }

    /** Gets the parameters the type logs in or binds with: device GUID, email form or platform. */
    private void credentials(final ObterexAccountType type, Map<String, String> parameters,
                             final CredentialsListener listener) {
        final Map<String, String> credentials = new HashMap<String, String>();
        // The GUID comes from the device, so the same device logs into the same express account.
        if (type == ObterexAccountType.Express) {
            credentials.put("guid", DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity()));
            listener.onCredentials(credentials);
        } else if (type == ObterexAccountType.Email) {
            if (parameters == null) {
                showEmailForm(listener);
            } else if (parameters.get("email") == null || parameters.get("password") == null) {
                listener.onError(ObterexError.WrongLoginParams);
            } else {
                credentials.put("email", parameters.get("email"));
                credentials.put("password", parameters.get("password"));
                listener.onCredentials(credentials);
            }
        } else {
            // Any type other than Express or Email signs in through the social platform of that
            // name.
            SocialPlatform.login(type.getName(), new SocialPlatform.SignInListener() {
                @Override
                public void onSignedIn(String platformId, String token) {
                    credentials.put("social_type", type.getName());
                    credentials.put("platform_id", platformId);
                    credentials.put("access_token", token);
                    listener.onCredentials(credentials);
                }

                @Override
                public void onCancel() {
                    // Cancelling the sign-in reports the type's own signInError.
                    listener.onError(type.signInError);
                }
            });
        }
    }

    private CredentialsListener call(String method, PassportListener listener) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("method", method);
        return call(request, listener);
    }

    /** Sends the credentials with the request's own parameters to the passport. */
    private CredentialsListener call(final Map<String, String> request, final PassportListener listener) {
        return new CredentialsListener() {
            @Override
            public void onCredentials(Map<String, String> credentials) {
                // putAll runs after the credentials are in, so on a duplicate key the request's
                // value wins.
                credentials.putAll(request);
                callPassport(credentials, listener);
            }

            @Override
            public void onError(ObterexError error) {
                listener.onError(error);
            }
        };
    }

    /** Starts the session a login answered with; errors go to onLoginError or onSwitchAccountError. */
    private PassportListener loggedIn(final ObterexAccountType type, final boolean switching) {
        return new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                // A missing is_new counts as false. A non-boolean is_new throws before start, so
                // nothing is kept and the error is FailedToParseAccountResponse.
                start(new ObterexSession(type, data), data.has("is_new") && data.getBoolean("is_new"));
                delegate.onLoginSuccess(session);
            }

            @Override
            public void onError(ObterexError error) {
                if (switching) {
                    // start has not run, so this is still the session from before the switch.
                    delegate.onSwitchAccountError(error, session);
                } else {
                    delegate.onLoginError(error);
                }
            }
        };
    }

    /** Keeps the session with the bindings a bind or unbind answered with. */
    private PassportListener updated(final boolean bind) {
        return new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) throws JSONException {
                // Only the data from the answer changes. The account type stays that of the
                // current login.
                keep(new ObterexSession(session.accountType, data));
                if (bind) {
                    delegate.onBindAccountSuccess(session);
                } else {
                    delegate.onUnbindAccountSuccess(session);
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (bind) {
                    delegate.onBindAccountError(error);
                } else {
                    delegate.onUnbindAccountError(error);
                }
            }
        };
    }

    /** Makes the session current and kept, and gives the account to the user info. */
    private void keep(ObterexSession s) {
        session = s;
        LocalStorageUtils.writeObject(KEY_SESSION, s);
        // Only types that have a signInError get a social id, read from the bindings under the
        // type's name.
        String socialId = s.accountType.signInError != null ? s.bindings.get(s.accountType.getName()) : null;
        ContextUtils.getCurrentUser().update(s.accountType.getName(), socialId, s.bindings.get("email"), s.createdTs);
    }

    /** Ends a login as ObterexAccountWrapper.loginWithU8 does. */
    private void start(ObterexSession s, boolean isNew) {
        keep(s);
        ObterexSdk.logUserLogin(s.fpid);
        // "0" means the creation time is unknown. Any other value must be a decimal string for
        // parseLong.
        if (!"0".equals(s.createdTs)) {
            try {
                JSONObject info = new JSONObject();
                info.put("fpid", s.fpid);
                info.put("created_ts", Long.parseLong(s.createdTs, 10));
                LocalStorageUtils.save(LocalStorageUtils.KEY_UID_CREATE_TS, info.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // logNewUser follows logUserLogin, so the login is logged first for a new user too.
        if (isNew) {
            ObterexSdk.logNewUser(s.fpid);
        }
    }

    /** Posts the parameters, signed, to the passport, as loginWithU8 does. */
    private void callPassport(Map<String, String> parameters, final PassportListener listener) {
        // The base parameters are added before signing, so the signature covers them.
        ObterexAccountWrapper.buildBaseParameters(parameters);
        String url = RuntimeConstantsUtils.getPassportClientEndpoint();
        Log.i(LOG_TAG, "passport request " + parameters.get("method") + " to " + url);
        ObterexJsonRequest request = new ObterexJsonRequest(url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(LOG_TAG, "passport response = " + response);
                try {
                    // Only status 1 is success, and any other status maps the error code. A
                    // missing key, or a JSONException from the listener, gives
                    // FailedToParseAccountResponse.
                    if (response.getInt("status") == 1) {
                        listener.onSuccess(response.getJSONObject("data"));
                    } else {
                        listener.onError(ObterexError.fromCode(response.getInt("error")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(ObterexError.FailedToParseAccountResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "passport not reached: " + error);
                // Every transport failure becomes the same error.
                listener.onError(ObterexError.FailedToConnectToAccountServer);
            }
        });
        // The signature is made from the finished map. A parameter added after this line would go
        // out unsigned.
        request.setAuth(ObterexAccountWrapper.makeSignatureV3(parameters));
        NetworkUtils.add(request);
    }

    private void chooseType(final TypeListener listener) {
        // Choices appear in enum declaration order, and which indexes this same array.
        final ObterexAccountType[] types = ObterexAccountType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        // Not cancelable, since there is no cancel callback. The flow goes on only when the player
        // picks a type.
        new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle("Account type")
                .setCancelable(false)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoose(types[which]);
                    }
                })
                .show();
    }

    private void showEmailForm(final CredentialsListener listener) {
        Activity activity = ContextUtils.getCurrentActivity();
        final EditText email = new EditText(activity);
        email.setHint("Email");
        final EditText password = new EditText(activity);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(email);
        form.addView(password);
        // The form has only OK and cannot be cancelled. Its values go back through credentials, so
        // empty fields reach the passport.
        new AlertDialog.Builder(activity)
                .setTitle("Email")
                .setView(form)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("email", email.getText().toString());
                        parameters.put("password", password.getText().toString());
                        credentials(ObterexAccountType.Email, parameters, listener);
                    }
                })
                .show();
    }
}
