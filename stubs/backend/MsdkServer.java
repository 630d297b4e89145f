/*
 * Stand-in for the 37 msdk server that the msdk (com.belvazo.msdk) talks to, routed under /msdk/:
 * the channel login's token check, which gives the channel user a 37 account and token; the order
 * request, whose sdata (the pay code and the 37 pay page) is AES-encrypted with the MD5 of the
 * player's 37 token as PayDataDecryptor decrypts it; and the activation-code check. State is kept
 * in memory: the pay code is 0 (channel pay) unless a test's own call sets another, and logins
 * need no activation code unless a test's own call adds codes.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MsdkServer implements HttpHandler {
    /** 37 token to the uid it was given to. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Channel user id to 37 uid. */
    private static final Map<String, String> uids = new ConcurrentHashMap<String, String>();
    private static final Set<String> activationCodes = ConcurrentHashMap.newKeySet();
    private static final Set<String> activated = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger counter = new AtomicInteger(1000);
    private static volatile int payCode = 0;

    /** The pay code of the next orders: 0 channel pay, -1 pay off, others 37 pay. */
    public static void setPayCode(int code) {
        payCode = code;
    }

    /** Adds a one-time activation code; while any is unused, logins of unactivated users need one. */
    public static void addActivationCode(String code) {
        activationCodes.add(code);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = BackendServer.parseForm(BackendServer.readBody(exchange));
            JSONObject answer;
            if (path.equals("/msdk/verifyToken")) {
                answer = verifyToken(form);
            } else if (path.equals("/msdk/order")) {
                String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                        + exchange.getRequestHeaders().getFirst("Host");
                answer = order(form, base);
            } else if (path.equals("/msdk/activate")) {
                String uid = tokens.get(String.valueOf(form.get("token")));
                boolean ok = uid != null && activationCodes.remove(String.valueOf(form.get("code")));
                if (ok) {
                    activated.add(uid);
                }
                answer = ok ? new JSONObject().put("state", 1).put("msg", "") : fail("激活码无效");
            } else {
                BackendServer.reply(exchange, 404, "text/plain", "not found");
                return;
            }
            BackendServer.reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The channel's user, as pdata carries it, must come with the same token. */
    private static JSONObject verifyToken(Map<String, String> form) throws JSONException {
        JSONObject pdata = new JSONObject(form.containsKey("pdata") ? form.get("pdata") : "{}");
        String puid = pdata.optString("puid");
        String token = form.get("token");
        if (puid.isEmpty() || token == null || token.isEmpty() || !token.equals(pdata.optString("token"))) {
            return fail("token校验失败");
        }
        String uid = uids.computeIfAbsent(puid, k -> Integer.toString(counter.incrementAndGet()));
        String sqToken = UUID.randomUUID().toString();
        tokens.put(sqToken, uid);
        JSONObject data = new JSONObject().put("uid", uid).put("uname", "dcn_" + puid).put("token", sqToken);
        if (!activationCodes.isEmpty() && !activated.contains(uid)) {
            data.put("beta", new JSONObject().put("msg", "内测期间需要激活码"));
        }
        return new JSONObject().put("state", 1).put("msg", "").put("data", data);
    }

    private static JSONObject order(Map<String, String> form, String base) throws JSONException, GeneralSecurityException {
        String token = form.get("token");
        if (token == null || !tokens.containsKey(token)) {
            return fail("尚未登录，请登录");
        }
        String moid = "M" + counter.incrementAndGet();
        JSONObject sdata = new JSONObject().put("code", payCode).put("pay", base + "/sqcore/pay");
        JSONObject data = new JSONObject().put("moid", moid).put("sdata", encrypt(sdata.toString(), token))
                .put("productname", form.get("dpt")).put("body", form.get("dpt")).put("transNo", moid)
                .put("ext", form.get("dext")).put("zoneId", form.get("dsid")).put("zoneName", form.get("dsname"))
                .put("roleId", form.get("drid")).put("roleName", form.get("drname"))
                .put("cpsign", ConfigServer.md5(moid + form.get("dmoney") + form.get("drid")));
        return new JSONObject().put("state", 1).put("msg", "").put("data", data.toString());
    }

    private static String encrypt(String text, String token) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("state", 0).put("msg", msg);
    }
}
