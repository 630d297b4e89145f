/*
 * Stand-in for the social platforms' sign-in: Facebook, VK, WeChat, Google+. Nobody is signed in
 * unless a test's own call (signIn) sets a user; a sign-in asked for while nobody is signed in
 * ends as the player closing the platform's dialog. Types: "facebook", "vk", "wechat",
 * "googleplus".
 */
package social;

import java.util.HashMap;
import java.util.Map;

public class SocialPlatform {
    private static final Map<String, String[]> signedIn = new HashMap<String, String[]>();

    /** What a platform's sign-in reports. */
    public interface SignInListener {
        void onSignedIn(String platformId, String token);

        void onCancel();
    }

    /** A test's own call: the player signed in to the platform as platformId, holding token. */
    public static synchronized void signIn(String type, String platformId, String token) {
        signedIn.put(type, new String[]{platformId, token});
    }

    public static synchronized void signOut(String type) {
        signedIn.remove(type);
    }

    /** The signed-in user's id on the platform, null when nobody is signed in. */
    public static synchronized String platformId(String type) {
        String[] user = signedIn.get(type);
        return user == null ? null : user[0];
    }

    /** The signed-in user's access token, null when nobody is signed in. */
    public static synchronized String token(String type) {
        String[] user = signedIn.get(type);
        return user == null ? null : user[1];
    }

    /** The platform's sign-in: the signed-in user, or cancelled when there is none. */
    public static void login(String type, SignInListener listener) {
        String platformId = platformId(type);
        if (platformId == null) {
            listener.onCancel();
        } else {
            listener.onSignedIn(platformId, token(type));
        }
    }
}
