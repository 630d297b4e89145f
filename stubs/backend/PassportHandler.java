/*
 * Stand-in for the Obterex passport server's client API (client_api.php): accounts, their
 * bindings (express device GUID, email, social platform ids) and sessions, all in memory. It
 * checks the game id (stubs/backend/config.json) and the V3 signature (Authorization header),
 * then answers each method the SDK sends with {"status":1,"data":{fpid, session_key, created_ts,
 * is_new, bindings}}, or {"status":0,"error":code} with the SDK's ObterexError code that fits.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PassportHandler implements HttpHandler {
    private static final List<String> SOCIAL_TYPES = Arrays.asList("facebook", "vk", "wechat", "googleplus", "u8");

    private static class Account {
        String fpid;
        long createdTs = System.currentTimeMillis() / 1000;
        String password;
        Map<String, String> bindings = new LinkedHashMap<String, String>();
    }

    /** An answer with a non-1 status. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** "type:id" (express:GUID, email:address, facebook:platform id, ...) to fpid. */
    private final Map<String, String> identities = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private long lastFpid = 100000;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = BackendServer.parseForm(BackendServer.readBody(exchange));
        String answer;
        try {
            checkSignature(exchange, p);
            answer = new JSONObject().put("status", 1).put("data", answer(p)).toString();
        } catch (Refused refused) {
            answer = "{\"status\":0,\"error\":" + refused.code + "}";
        } catch (Exception e) {
            throw new IOException(e);
        }
        BackendServer.reply(exchange, 200, "application/json", answer);
    }

    /** The Authorization header: "FP game_id:" and the HMAC-SHA256 of the form, keyed with the game key. */
    private static void checkSignature(HttpExchange exchange, Map<String, String> p) throws Exception {
        String key = ConfigServer.load(exchange).getJSONObject("games").optString(String.valueOf(p.get("game_id")), null);
        if (key == null) {
            throw new Refused(1103);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder("FP " + p.get("game_id") + ":");
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b));
        }
        if (!signature.toString().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refused(1101);
        }
    }

    private JSONObject answer(Map<String, String> p) throws Refused, JSONException {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "login_as_express": {
                String fpid = identities.get("express:" + required(p, "guid", 1106));
                return fpid == null ? session(create("express", p.get("guid")), true) : session(accounts.get(fpid), false);
            }
            case "create_new_express": {
                String fpid = identities.remove("express:" + required(p, "guid", 1106));
                if (fpid != null) {
                    accounts.get(fpid).bindings.remove("express");
                }
                return session(create("express", p.get("guid")), true);
            }
            case "register_with_email": {
                String email = email(p);
                if (identities.containsKey("email:" + email)) {
                    throw new Refused(1107);
                }
                Account account = create("email", email);
                account.password = p.get("password");
                return session(account, true);
            }
            case "login_with_email": {
                String fpid = identities.get("email:" + p.get("email"));
                if (fpid == null) {
                    throw new Refused(1110);
                }
                if (!accounts.get(fpid).password.equals(p.get("password"))) {
                    throw new Refused(1105);
                }
                return session(accounts.get(fpid), false);
            }
            case "login_with_sns": {
                String type = socialType(p, p.get("social_type"));
                String fpid = identities.get(type + ":" + p.get("platform_id"));
                return fpid == null ? session(create(type, p.get("platform_id")), true) : session(accounts.get(fpid), false);
            }
            case "check_session":
                return session(sessionAccount(p), false);
            case "reset_password":
                if (!identities.containsKey("email:" + p.get("email"))) {
                    throw new Refused(1110);
                }
                return new JSONObject();
            case "bind_account":
                return bind(sessionAccount(p), p);
            case "unbind_account": {
                Account account = sessionAccount(p);
                String type = p.get("account_type");
                String bound = account.bindings.get(type);
                if (bound == null) {
                    throw new Refused(1135);
                }
                if (p.containsKey("platform_id") && !bound.equals(p.get("platform_id"))) {
                    throw new Refused(1134);
                }
                account.bindings.remove(type);
                identities.remove(type + ":" + bound);
                return session(account, false);
            }
            default:
                throw new Refused(9999);
        }
    }

    private JSONObject bind(Account account, Map<String, String> p) throws Refused, JSONException {
        String type = p.get("account_type");
        String id;
        if ("express".equals(type)) {
            id = required(p, "guid", 1106);
        } else if ("email".equals(type)) {
            id = email(p);
        } else {
            id = p.get("platform_id");
            socialType(p, type);
        }
        if (account.bindings.containsKey(type)) {
            throw new Refused(1109);
        }
        if (identities.containsKey(type + ":" + id)) {
            throw new Refused("email".equals(type) ? 1107 : 1206);
        }
        if ("email".equals(type)) {
            account.password = p.get("password");
        }
        account.bindings.put(type, id);
        identities.put(type + ":" + id, account.fpid);
        return session(account, false);
    }

    private Account create(String type, String id) {
        Account account = new Account();
        account.fpid = String.valueOf(++lastFpid);
        account.bindings.put(type, id);
        accounts.put(account.fpid, account);
        identities.put(type + ":" + id, account.fpid);
        return account;
    }

    /** A new session for the account, or the one that was checked. */
    private JSONObject session(Account account, boolean isNew) throws JSONException {
        String key = UUID.randomUUID().toString();
        sessions.put(key, account.fpid);
        return new JSONObject().put("fpid", account.fpid).put("session_key", key)
                .put("created_ts", String.valueOf(account.createdTs)).put("is_new", isNew)
                .put("bindings", new JSONObject(account.bindings));
    }

    private Account sessionAccount(Map<String, String> p) throws Refused {
        String fpid = sessions.get(p.get("session_key"));
        if (fpid == null) {
            throw new Refused(1128);
        }
        return accounts.get(fpid);
    }

    private static String required(Map<String, String> p, String key, int error) throws Refused {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refused(error);
        }
        return value;
    }

    private static String email(Map<String, String> p) throws Refused {
        String email = required(p, "email", 1104);
        if (!email.contains("@")) {
            throw new Refused(1104);
        }
        return email;
    }

    private static String socialType(Map<String, String> p, String type) throws Refused {
        if (!SOCIAL_TYPES.contains(type)) {
            throw new Refused(1132);
        }
        required(p, "access_token", 1131);
        return type;
    }
}
