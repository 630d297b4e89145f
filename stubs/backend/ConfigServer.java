/*
 * Stand-in for the Obterex config server (POST /api/config): checks the game id and the request's
 * signature against stubs/backend/config.json and answers with its config set, encrypted with the
 * game key for config versions 3.0 and 4.0. The log server URLs in it point back at this server.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigServer implements HttpHandler {

    /** config.json, with ${log_server} set to this server's /log address as the client reached it. */
    static JSONObject load(HttpExchange exchange) throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/backend/config.json").toPath()), StandardCharsets.UTF_8);
        String base = (exchange instanceof HttpsExchange ? "https" : "http") + "://localhost:" + exchange.getLocalAddress().getPort();
        return new JSONObject(text.replace("${log_server}", base + "/log"));
    }

    static String md5(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new TreeMap<String, String>(BackendServer.parseForm(BackendServer.readBody(exchange)));
            JSONObject config = load(exchange);
            String gameId = form.get("game_id");
            String gameKey = config.getJSONObject("games").optString(gameId == null ? "" : gameId, null);
            JSONObject answer = new JSONObject();
            if (gameKey == null) {
                answer.put("status", 0).put("message", "unknown game id");
            } else if (!("FP " + gameId + ":" + md5(String.join("#", form.values()) + "#" + gameKey))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer.put("status", 0).put("message", "bad signature");
            } else {
                JSONObject configSet = config.getJSONObject("config_set");
                String version = form.get("version");
                answer.put("status", 1).put("ts", System.currentTimeMillis());
                if ("3.0".equals(version) || "4.0".equals(version)) {
                    answer.put("config_set", encrypt(configSet.toString(), gameKey));
                } else {
                    answer.put("config_set", configSet);
                }
            }
            BackendServer.reply(exchange, 200, "application/json", answer.toString());
        } catch (Exception e) {
            BackendServer.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /** Base64 of a random IV and the AES/CBC/PKCS5 cipher text, keyed with the MD5 of the key. */
    private static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, data, 0, 16);
        System.arraycopy(encrypted, 0, data, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }
}
