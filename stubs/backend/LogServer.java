/*
 * Stand-in for the Obterex BI and RUM log servers (POST /log/bi, /log/rum): checks each batch's
 * signature (md5 of tag:timestamp:key, the key of the app whose tag it is in config.json) and its
 * count, and keeps the lines it accepts, as "tag line", for a run to print.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogServer implements HttpHandler {
    private static final List<String> received = new ArrayList<String>();

    /** The lines accepted so far, each as "tag line", in order. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = BackendServer.parseForm(exchange.getRequestURI().getRawQuery());
            String[] lines = BackendServer.readBody(exchange).split("\n");
            String tag = query.get("tag");
            String key = keyOf(ConfigServer.load(exchange).getJSONObject("config_set"), tag);
            if (key == null || !ConfigServer.md5(tag + ":" + query.get("timestamp") + ":" + key).equals(query.get("signature"))
                    || !String.valueOf(lines.length).equals(query.get("num"))) {
                BackendServer.reply(exchange, 403, "text/plain", "rejected");
                return;
            }
            synchronized (received) {
                for (String line : lines) {
                    received.add(tag + " " + line);
                }
            }
            BackendServer.reply(exchange, 200, "text/plain", "ok");
        } catch (Exception e) {
            BackendServer.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The key of the module whose BI tag starts the tag, or whose RUM tag is the tag. */
    private static String keyOf(JSONObject configSet, String tag) {
        for (Iterator<String> names = configSet.keys(); names.hasNext() && tag != null; ) {
            JSONObject module = configSet.optJSONObject(names.next());
            if (module != null && tag.startsWith(module.optString("bi_app_tag", "\n") + ".")) {
                return module.optString("bi_app_key");
            }
            if (module != null && tag.equals(module.optString("rum_app_tag"))) {
                return module.optString("rum_app_key");
            }
        }
        return null;
    }
}
