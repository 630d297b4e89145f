/*
 * Holds process-wide static state for the SDK: the current activity, game ID and key, current
 * user, foreground flag and session data. initialize must run before any method that reaches
 * LocalStorageUtils, which opens storage through the current activity, and before startSession,
 * which uses currentUser. Session IDs are built from the padded game ID, the padded user ID and
 * the start time. onUserInfoUpdate merges user fields into currentUser and stores the recent
 * server, level and VIP level.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;

import java.util.Map;

public class ContextUtils {

    private static final String LOG_TAG = ContextUtils.class.getSimpleName();

    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_BI_APP_TAG = "CONTEXT_UTILS_BI_APP_TAG";

    /**
     * Public and writable directly; it is set together with gameKey in initialize and read by
     * request signing and session IDs.
     */
    public static String gameId = null;

    /**
     * Secret half of the signature in ConfigUtils.makeSignature and the key for decrypting config;
     * set only by initialize.
     */
    private static String gameKey = null;
    // whether the app is currently in the foreground
    private static Boolean isAppInForeground = false;
    private static Activity currentActivity = null;
    private static UserInfo currentUser = null;

    private static String externalIp = null;

    private static String phantomFpid = null;

    private static String sessionId = null;

    private static long sessionStartTs = 0;

    private static long sessionEndTs = 0;

    /**
     * The game ID and key are replaced only when both are non-null, otherwise the earlier pair
     * stays. currentUser is created once and kept across repeated calls, while the activity is
     * replaced every time.
     */
    public static void initialize(Activity activity, String default_game_id, String default_game_key) {

        ContextUtils.currentActivity = activity;

        if (ContextUtils.currentUser == null) {
            ContextUtils.currentUser = new UserInfo();
        }

        if (default_game_id != null && default_game_key != null) {
            ContextUtils.gameId = default_game_id;
            ContextUtils.gameKey = default_game_key;
            LocalStorageUtils.save(KEY_RECENTLY_GAMEID, default_game_id);
        }
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean flag) {
        isAppInForeground = flag;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo user) {
        ContextUtils.currentUser = user;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String ip) {
        externalIp = ip;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String phantomFpid) {
        ContextUtils.phantomFpid = phantomFpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Also stamps sessionEndTs as a side effect; before any session has started, sessionStartTs is
     * 0, so the result is the current epoch time in milliseconds.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * Needs currentUser set by initialize or setCurrentUser first. A null uid leaves the previous
     * session ID in place, because createSessionId then does nothing.
     */
    public static void startSession(String uid) {
        Log.i(LOG_TAG, "Session started");
        currentUser.setUid(uid);

        createSessionId();
    }

    public static void createSessionId() {
        if (currentUser != null && currentUser.getUid() != null) {

            Log.i(LOG_TAG, "Session id created");
            // Left-pads with zeros without truncating: gameId "42" becomes "000042" and uid "123"
            // becomes "000000000123", giving "a000042000000000123" followed by the start time in
            // milliseconds.
            String paddedGameId = String.format("%6s", gameId).replace(' ', '0');
            String paddedUid = String.format("%12s", currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", paddedGameId, paddedUid, sessionStartTs);
        }
    }

    /**
     * Keys absent from the map reach currentUser.update as null.
     */
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        String serverId = null;
        String userId = null;
        String userName = null;
        String userLevel = null;
        String userVipLevel = null;
        String isPaidUser = null;
        String gameUserIdCreatedTs = null;
        if (userInfo.containsKey("serverId")) {
            serverId = userInfo.get("serverId");
        }
        if (userInfo.containsKey("userId")) {
            userId = userInfo.get("userId");
        }
        if (userInfo.containsKey("userName")) {
            userName = userInfo.get("userName");
        }
        if (userInfo.containsKey("userLevel")) {
            userLevel = userInfo.get("userLevel");
        }
        if (userInfo.containsKey("userVipLevel")) {
            userVipLevel = userInfo.get("userVipLevel");
        }

        Boolean blIsPaidUser = false;
        if (userInfo.containsKey("isPaidUser")) {
            isPaidUser = userInfo.get("isPaidUser");
            // Only the exact, case-sensitive string "true" marks the user as paid; any other value
            // leaves it false.
            if (isPaidUser.equals("true")) {
                blIsPaidUser = true;
            }
        }

        // Only non-null values are persisted, so a missing key keeps the previously stored recent
        // value.
        if (serverId != null) {
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, serverId);
        }

        if (userLevel != null) {
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, userLevel);
        }

        if (userVipLevel != null) {
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, userVipLevel);
        }

        if (userInfo.containsKey("gameUserIdCreatedTs")) {
            gameUserIdCreatedTs = userInfo.get("gameUserIdCreatedTs");
        }

        currentUser.update(serverId, userId, userName, userLevel, userVipLevel, blIsPaidUser, gameUserIdCreatedTs);
        Log.i(LOG_TAG, "User information updated");
    }

    public static void clearSessionId() {
        Log.i(LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    /**
     * Clears the external IP and session ID but keeps the session timestamps and the current user.
     */
    public static void endSession() {
        Log.i(LOG_TAG, "Session ended");
        externalIp = null;

        clearSessionId();
    }
}
