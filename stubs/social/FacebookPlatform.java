/*
 * Stand-in for the Facebook platform as ObterexFacebookHelper uses it: the signed-in user's
 * granted permissions, profile and friends (a small Graph API), the permission, game request and
 * share dialogs, and the app events log. Who is signed in comes from SocialPlatform. Nothing is
 * granted, set or answered unless a test's own call does it; a dialog with no answer set is
 * cancelled by the player.
 */
package social;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookPlatform {
    /** What a dialog reports back. */
    public interface DialogCallback {
        void onSuccess(JSONObject result);

        void onCancel();

        void onError(String message);
    }

    private static final Set<String> granted = new HashSet<String>();
    private static final Map<String, Object> profile = new HashMap<String, Object>();
    private static final Map<String, JSONObject> friends = new HashMap<String, JSONObject>();
    private static final Set<String> players = new HashSet<String>();
    private static List<String> permissionAnswer;
    private static List<String> requestAnswer;
    private static boolean shareAnswer;
    private static int lastId = 1000;
    /** The app events logged, in order. */
    public static final List<String> events = new ArrayList<String>();
    /** The content of each post shared, in order. */
    public static final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();

    /** A test's own call: the signed-in user's profile. */
    public static synchronized void setProfile(String name, String email, String gender, String pictureUrl) {
        profile.clear();
        profile.putAll(person(name, email, gender, pictureUrl));
    }

    /** A test's own call: a friend of the signed-in user, playing the game or not. */
    public static synchronized void addFriend(String id, String name, String gender, String pictureUrl, boolean playsGame) {
        Map<String, Object> friend = person(name, null, gender, pictureUrl);
        friend.put("id", id);
        friends.put(id, new JSONObject(friend));
        if (playsGame) {
            players.add(id);
        }
    }

    /** A test's own call: the player grants these of the permissions the next dialog asks. */
    public static synchronized void answerPermissionDialog(String... grant) {
        permissionAnswer = Arrays.asList(grant);
    }

    /** A test's own call: the player sends the next game request (to these, if it has no recipient). */
    public static synchronized void answerGameRequestDialog(String... recipients) {
        requestAnswer = Arrays.asList(recipients);
    }

    /** A test's own call: the player posts the next share. */
    public static synchronized void answerShareDialog() {
        shareAnswer = true;
    }

    /** The signed-in user's access token, null when nobody is signed in. */
    public static String accessToken() {
        return SocialPlatform.token("facebook");
    }

    public static synchronized Set<String> grantedPermissions() {
        return accessToken() == null ? new HashSet<String>() : new HashSet<String>(granted);
    }

    /** Graph requests "me", "me/friends" (playing the game), "me/invitable_friends"; null on error. */
    public static synchronized JSONObject graph(String path) {
        if (accessToken() == null) {
            return null;
        }
        if (path.equals("me")) {
            if (profile.isEmpty()) {
                return null;
            }
            Map<String, Object> me = new HashMap<String, Object>(profile);
            me.put("id", SocialPlatform.platformId("facebook"));
            return new JSONObject(me);
        }
        if (!granted.contains("user_friends") || !path.startsWith("me/")) {
            return null;
        }
        boolean playing = path.equals("me/friends");
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONObject> friend : friends.entrySet()) {
            if (players.contains(friend.getKey()) == playing) {
                data.put(friend.getValue());
            }
        }
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("data", data);
        return new JSONObject(response);
    }

    public static void permissionDialog(String permission, DialogCallback callback) {
        List<String> answer;
        synchronized (FacebookPlatform.class) {
            answer = permissionAnswer;
            permissionAnswer = null;
            if (answer != null && answer.contains(permission)) {
                granted.add(permission);
            }
        }
        if (answer == null) {
            callback.onCancel();
        } else {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("granted", new JSONArray(grantedPermissions()));
            callback.onSuccess(new JSONObject(result));
        }
    }

    /** Sends message to the recipient given, or to those the player picks when it is null. */
    public static void gameRequestDialog(String message, String to, DialogCallback callback) {
        List<String> recipients;
        String error = null;
        Map<String, Object> result = new HashMap<String, Object>();
        synchronized (FacebookPlatform.class) {
            recipients = requestAnswer;
            requestAnswer = null;
            if (recipients != null) {
                recipients = to != null ? Arrays.asList(to) : recipients;
                for (String id : recipients) {
                    if (!friends.containsKey(id)) {
                        error = "Not a friend: " + id;
                    }
                }
                result.put("request", String.valueOf(++lastId));
                result.put("to", new JSONArray(recipients));
            }
        }
        if (recipients == null) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(new JSONObject(result));
        }
    }

    /** Posts content: a link ("url") or a photo ("image", a file that must exist). */
    public static void shareDialog(Map<String, String> content, DialogCallback callback) {
        boolean answer;
        Map<String, Object> result = new HashMap<String, Object>();
        synchronized (FacebookPlatform.class) {
            answer = shareAnswer;
            shareAnswer = false;
            if (answer && (content.get("image") == null || new File(content.get("image")).isFile())) {
                posts.add(content);
                result.put("post_id", SocialPlatform.platformId("facebook") + "_" + (++lastId));
            }
        }
        if (!answer) {
            callback.onCancel();
        } else if (result.isEmpty()) {
            callback.onError("Image not found: " + content.get("image"));
        } else {
            callback.onSuccess(new JSONObject(result));
        }
    }

    public static synchronized void logEvent(String eventName) {
        events.add(eventName);
    }

    private static Map<String, Object> person(String name, String email, String gender, String pictureUrl) {
        Map<String, Object> url = new HashMap<String, Object>();
        url.put("url", pictureUrl);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data", new JSONObject(url));
        Map<String, Object> person = new HashMap<String, Object>();
        person.put("name", name);
        person.put("picture", new JSONObject(data));
        if (email != null) {
            person.put("email", email);
        }
        if (gender != null) {
            person.put("gender", gender);
        }
        return person;
    }
}
