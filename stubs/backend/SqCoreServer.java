/*
 * Stand-in for the 37 login and pay servers that the 37 core (com.ralrotia) talks to, routed under
 * /sqcore/: name-and-password login and oauth login against accounts kept in memory (none unless a
 * test's own call adds one), the pay page, whose outcome is unpaid unless a test's own call sets
 * the order paid, and the exit dialog's picture and link that the login's window info names.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class SqCoreServer implements HttpHandler {
    private static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    /** "type:openid" to its access token and nickname. */
    private static final Map<String, String[]> oauthUsers = new ConcurrentHashMap<String, String[]>();
    private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

    /** Adds an account that can log in with name and password. */
    public static void addAccount(String name, String password) {
        passwords.put(name, password);
    }

    /** Adds an oauth user ("qq", "weixin", "weibo") that can log in with its openid and access token. */
    public static void addOauthAccount(String type, String openid, String accessToken, String nickname) {
        oauthUsers.put(type + ":" + openid, new String[] {accessToken, nickname});
    }

    /** Marks the order (its moid) paid, as the player paying on the page would. */
    public static void setPaid(String moid) {
        paidOrders.add(moid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String base = (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + "/sqcore/";
        if (path.equals("/sqcore/login")) {
            Map<String, String> form = BackendServer.parseForm(BackendServer.readBody(exchange));
            String name = form.get("uname");
            if (name != null && passwords.containsKey(name) && passwords.get(name).equals(form.get("upwd"))) {
                reply(exchange, login(name, base));
            } else {
                reply(exchange, new JSONObject().put("state", 0).put("msg", "帐号或密码错误"));
            }
        } else if (path.equals("/sqcore/oauth")) {
            Map<String, String> form = BackendServer.parseForm(BackendServer.readBody(exchange));
            String[] user = oauthUsers.get(form.get("type") + ":" + form.get("openid"));
            if (user != null && user[0].equals(form.get("access_token"))) {
                JSONObject answer = login(user[1], base);
                answer.getJSONObject("data").put("oauthinfo", new JSONObject().put("openid", form.get("openid"))
                        .put("access_token", user[0]).put("refresh_token", UUID.randomUUID().toString())
                        .put("nickname", user[1]).toString());
                reply(exchange, answer);
            } else {
                reply(exchange, new JSONObject().put("state", 0).put("msg", "授权已失效，请重新登录"));
            }
        } else if (path.equals("/sqcore/pay")) {
            // The page's outcome: a redirect the pay dialog catches.
            String moid = BackendServer.parseForm(exchange.getRequestURI().getRawQuery()).get("moid");
            String result = paidOrders.contains(moid) ? "state=1"
                    : "state=0&msg=" + URLEncoder.encode("订单未支付", StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Location", "sqpay://result?" + result);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        } else if (path.equals("/sqcore/exit.png")) {
            BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        } else if (path.equals("/sqcore/game")) {
            BackendServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><body>游戏下载</body></html>");
        } else {
            BackendServer.reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** A successful login: a new token, and the exit dialog's picture and link as window info. */
    private static JSONObject login(String name, String base) throws JSONException {
        JSONObject window = new JSONObject().put("url", base + "game").put("dpgn", "com.example.othergame")
                .put("img", base + "exit.png");
        JSONObject data = new JSONObject().put("uid", Integer.toString(Math.abs(name.hashCode()))).put("uname", name)
                .put("token", UUID.randomUUID().toString()).put("bp", "").put("bm", "").put("nurl", "")
                .put("window", window.toString());
        return new JSONObject().put("state", 1).put("msg", "").put("data", data);
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        BackendServer.reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
