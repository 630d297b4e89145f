package com.obterex.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/** A logged-in player's passport session; kept on the device between launches. */
public class ObterexSession implements Serializable {
    /**
     * Saved sessions are read back by Java serialization, so changing this id makes sessions
     * stored by an earlier build unreadable.
     */
    private static final long serialVersionUID = 1L;

    final String fpid;
    final String sessionKey;
    final String createdTs;
    final ObterexAccountType accountType;
    /** Account type name to the platform id, email or device GUID bound to the account. */
    final HashMap<String, String> bindings = new HashMap<String, String>();
    /** When the passport last confirmed the session (ms). */
    final long ts = System.currentTimeMillis();

    /** Reads the passport's answer data: fpid, session_key, created_ts and bindings. */
    ObterexSession(ObterexAccountType accountType, JSONObject data) throws JSONException {
        this.accountType = accountType;
        // A missing fpid or session_key throws, and no session is made. A missing created_ts
        // becomes "0" instead.
        fpid = data.getString("fpid");
        sessionKey = data.getString("session_key");
        createdTs = data.optString("created_ts", "0");
        JSONObject bound = data.optJSONObject("bindings");
        if (bound != null) {
            for (Iterator<String> keys = bound.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bindings.put(key, bound.getString(key));
            }
        }
    }

    /**
     * @return The session as the game receives it: fpid, session_key, account_type and bindings
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("account_type", accountType.getName());
            json.put("bindings", new JSONObject(bindings));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
