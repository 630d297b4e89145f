/*
 * Stand-in for the Obterex payment server: the Google Play purchase check (each purchase token is
 * credited once) and the local packages list for third-party payment (the packages sold in the
 * player's country). State in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PaymentServer implements HttpHandler {
    private static final String CHECK_PATH = "/callback/googleplayiap/";
    private static final String PACKAGES_PATH = "/payment/local_packages/";

    private final Set<String> creditedTokens = new HashSet<String>();
    private final Map<String, JSONArray> packagesByCountry = new HashMap<String, JSONArray>();

    public PaymentServer(BackendServer server) throws JSONException {
        packagesByCountry.put("US", new JSONArray()
                .put(pkg("gems_500", "4.99", "USD", "500"))
                .put(pkg("gems_1200", "9.99", "USD", "1200")));
        packagesByCountry.put("JP", new JSONArray()
                .put(pkg("gems_500", "600", "JPY", "500")));
        server.route(CHECK_PATH, this);
        server.route(PACKAGES_PATH, this);
    }

    private static JSONObject pkg(String id, String price, String currency, String virtualCurrency) throws JSONException {
        return new JSONObject().put("package_id", id).put("price", price)
                .put("currency", currency).put("virtual_currency", virtualCurrency);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = BackendServer.parseForm(BackendServer.readBody(exchange));
        JSONObject answer = new JSONObject();
        try {
            if (exchange.getRequestURI().getPath().startsWith(CHECK_PATH)) {
                checkPurchase(form, answer);
            } else {
                localPackages(form, answer);
            }
        } catch (JSONException e) {
            answer = new JSONObject();
            try {
                answer.put("status", 0).put("msg", "bad request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        BackendServer.reply(exchange, 200, "application/json", answer.toString());
    }

    private void checkPurchase(Map<String, String> form, JSONObject answer) throws JSONException {
        JSONObject receipt = new JSONObject(form.getOrDefault("receipt", ""));
        String token = receipt.optString("purchase_token");
        if (form.get("game_id") == null || token.isEmpty() || !receipt.has("order_id") || !receipt.has("product_id")) {
            answer.put("status", 0).put("msg", "incomplete purchase");
            return;
        }
        synchronized (creditedTokens) {
            if (!creditedTokens.add(token)) {
                answer.put("status", 0).put("msg", "purchase already credited");
                return;
            }
        }
        answer.put("status", 1).put("order_id", receipt.getString("order_id"));
    }

    private void localPackages(Map<String, String> form, JSONObject answer) throws JSONException {
        JSONArray packages = packagesByCountry.get(form.get("country"));
        if (form.get("game_id") == null || packages == null) {
            answer.put("status", 0).put("msg", "no packages for " + form.get("country"));
            return;
        }
        answer.put("status", 1).put("packages", packages);
    }
}
