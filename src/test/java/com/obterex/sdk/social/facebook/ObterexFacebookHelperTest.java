/*
 * Checks the Facebook helper through ObterexFacebookWrapper: permissions, profile, friends, game
 * requests, shares, event logging, and the error each call reports. Platform state such as the
 * signed-in user, the dialog answers, friends and profile is prepared through SocialPlatform and
 * FacebookPlatform before each call. send clears the shared UnityPlayer.messages list, runs the
 * call and waits for the named message, so every check sees only the reply to its own call. Most
 * tests start with signIn as fb1, and the post ids later begin with that id.
 */
package com.obterex.sdk.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.unity3d.ObterexFacebookWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import host.TestHost;
import social.FacebookPlatform;
import social.SocialPlatform;

@RunWith(RobolectricTestRunner.class)
public class ObterexFacebookHelperTest {

    @Before
    public void setUp() {
        Activity activity = TestHost.setUp(FacebookPlatform.class, SocialPlatform.class);
        // The helper is resumed with the activity and the game object is named before any call,
        // since every reply is sent to "Game".
        ObterexSdkWrapper.onResume(activity);
        ObterexFacebookWrapper.setGameObject("Game");
    }

    @Test
    public void permissionsAreAskedAndReportedToTheGame() {
        signIn();
        assertFalse(ObterexFacebookWrapper.hasFriendsPermission());
        FacebookPlatform.answerPermissionDialog("user_friends");
        // The prepared answer grants user_friends, so the ask reports true and the permission is
        // then held.
        assertEquals("true", send("OnFacebookAskFriendsPermission", ObterexFacebookWrapper::askFriendsPermission));
        assertTrue(ObterexFacebookWrapper.hasFriendsPermission());
        // Granted already: no dialog is shown (none would answer).
        assertEquals("true", send("OnFacebookAskFriendsPermission", ObterexFacebookWrapper::askFriendsPermission));
        // No publish_actions answer is prepared, so this ask reports false until one is.
        assertEquals("false", send("OnFacebookAskPublishPermission", ObterexFacebookWrapper::askPublishPermission));
        assertFalse(ObterexFacebookWrapper.hasPublishPermission());
        FacebookPlatform.answerPermissionDialog("publish_actions");
        assertEquals("true", send("OnFacebookAskPublishPermission", ObterexFacebookWrapper::askPublishPermission));
        assertTrue(ObterexFacebookWrapper.hasPublishPermission());
    }

    @Test
    public void getUserDataSendsTheProfile() throws Exception {
        signIn();
        FacebookPlatform.setProfile("Ann", "ann@example.com", "female", "http://pic/ann");
        // The profile set above is sent as JSON fields id, name, email, gender and pic, with id
        // being the signed-in fb1.
        JSONObject user = new JSONObject(send("OnFacebookGetUserDataSuccess", ObterexFacebookWrapper::getUserData));
        assertEquals("fb1 Ann ann@example.com female http://pic/ann", user.getString("id") + " "
                + user.getString("name") + " " + user.getString("email") + " " + user.getString("gender")
                + " " + user.getString("pic"));
    }

    @Test
    public void friendsReachTheGameInTheWrappersForm() throws Exception {
        signIn();
        FacebookPlatform.answerPermissionDialog("user_friends");
        ObterexFacebookWrapper.askFriendsPermission();
        // The last argument decides the list: Bob, with true, comes back as a game friend, and Cy,
        // with false, as an invitable friend.
        FacebookPlatform.addFriend("fb2", "Bob", "male", "http://pic/bob", true);
        FacebookPlatform.addFriend("fb3", "Cy", null, "http://pic/cy", false);
        JSONArray players = new JSONArray(send("OnFacebookGetGameFriendsSuccess", ObterexFacebookWrapper::getGameFriends));
        assertEquals(1, players.length());
        JSONObject bob = players.getJSONObject(0);
        assertEquals("fb2 Bob http://pic/bob male", bob.getString("id") + " " + bob.getString("name") + " "
                + bob.getString("pic") + " " + bob.getString("gender"));
        JSONArray invitable = new JSONArray(send("OnFacebookGetGameInvitableFriendsSuccess",
                ObterexFacebookWrapper::getGameInvitableFriends));
        assertEquals(1, invitable.length());
        JSONObject cy = invitable.getJSONObject(0);
        assertEquals("fb3 Cy http://pic/cy", cy.getString("id") + " " + cy.getString("name") + " " + cy.getString("pic"));
        // Cy was added with a null gender, so the invitable entry has no gender key.
        assertFalse(cy.has("gender"));
    }

    @Test
    public void gameRequestsSendTheRequestIdAndRecipients() throws Exception {
        signIn();
        FacebookPlatform.addFriend("fb2", "Bob", null, "http://pic/bob", true);
        FacebookPlatform.addFriend("fb3", "Cy", null, "http://pic/cy", false);
        // The dialog answer names the recipients, and they come back in platform_ids in the same
        // order.
        FacebookPlatform.answerGameRequestDialog("fb2", "fb3");
        JSONObject sent = new JSONObject(send("OnFacebookSendGameRequestSuccess",
                () -> ObterexFacebookWrapper.sendGameRequest("Play with me")));
        assertEquals("[\"fb2\",\"fb3\"]", sent.getJSONArray("platform_ids").toString());
        // With no recipients in the answer, the request to fb3 reports just fb3. It must also get
        // a request id different from the first request's.
        FacebookPlatform.answerGameRequestDialog();
        JSONObject toOne = new JSONObject(send("OnFacebookSendGameRequestSuccess",
                () -> ObterexFacebookWrapper.sendGameRequestWithPlatformId("fb3", "Come back")));
        assertEquals("[\"fb3\"]", toOne.getJSONArray("platform_ids").toString());
        assertNotEquals(sent.getString("request_id"), toOne.getString("request_id"));
    }

    @Test
    public void sharesSendThePostIdUnderTheirOwnNames() throws Exception {
        signIn();
        FacebookPlatform.answerPermissionDialog("publish_actions");
        ObterexFacebookWrapper.askPublishPermission();
        // Each share consumes one prepared dialog answer, so one is set before each of the three
        // shares.
        FacebookPlatform.answerShareDialog();
        String link = postId(send("OnFacebookShareSuccess",
                () -> ObterexFacebookWrapper.shareLink("Title", "Text", "http://game", "http://img")));
        File image = File.createTempFile("shot", ".png");
        FacebookPlatform.answerShareDialog();
        String photo = postId(send("OnFacebookShareSuccess",
                () -> ObterexFacebookWrapper.shareImage("Title", "Text", "http://game", image.getPath())));
        FacebookPlatform.answerShareDialog();
        String story = postId(send("OnFacebookOpenGraphStoryShareSuccess", () -> ObterexFacebookWrapper
                .shareOpenGraphStory("mygame", "beat", "level", "Level 3", "Won", "http://game/3", "http://img/3")));
        // Posts are recorded in share order: link, then image, then story. The story's action and
        // object types are prefixed with the namespace, "mygame:".
        assertEquals(3, FacebookPlatform.posts.size());
        assertTrue(link.startsWith("fb1_") && !link.equals(photo) && !photo.equals(story));
        assertEquals("http://game", FacebookPlatform.posts.get(0).get("url"));
        assertEquals(image.getPath(), FacebookPlatform.posts.get(1).get("image"));
        assertEquals("mygame:beat mygame:level", FacebookPlatform.posts.get(2).get("action_type") + " "
                + FacebookPlatform.posts.get(2).get("object_type"));
    }

    @Test
    public void logEventReachesFacebook() {
        ObterexFacebookWrapper.logEvent("level_up");
        assertEquals(Arrays.asList("level_up"), FacebookPlatform.events);
    }

    @Test
    public void withNobodySignedInEachCallGivesNotLoggedIn() throws Exception {
        // Signing out after the friends permission was granted must make hasFriendsPermission
        // false. Every call then fails the same way; each message below is expected to carry 2100.
        SocialPlatform.signIn("facebook", "fb1", "token1");
        FacebookPlatform.answerPermissionDialog("user_friends");
        ObterexFacebookWrapper.askFriendsPermission();
        SocialPlatform.signOut("facebook");
        assertFalse(ObterexFacebookWrapper.hasFriendsPermission());
        assertEquals(ObterexError.FacebookNotLoggedIn, askFriends());
        assertEquals(2100, code(send("OnFacebookGetUserDataError", ObterexFacebookWrapper::getUserData)));
        assertEquals(2100, code(send("OnFacebookGetGameFriendsError", ObterexFacebookWrapper::getGameFriends)));
        assertEquals(2100, code(send("OnFacebookSendGameRequestError", () -> ObterexFacebookWrapper.sendGameRequest("Hi"))));
        assertEquals(2100, code(send("OnFacebookShareError", () -> ObterexFacebookWrapper.shareLink("T", "D", "u", "i"))));
    }

    @Test
    public void aPermissionDialogCancelledOrDeclinedGivesItsError() {
        signIn();
        // With no dialog answer prepared, the ask is cancelled. An answer granting only
        // publish_actions leaves friends ungranted.
        assertEquals(ObterexError.FacebookUserCanceledAction, askFriends());
        FacebookPlatform.answerPermissionDialog("publish_actions");
        assertEquals(ObterexError.FacebookNeedUserFriendsPermission, askFriends());
    }

    @Test
    public void userDataAndFriendsFailures() throws Exception {
        signIn();
        // No profile is set, so getUserData fails with 2102. Asking for invitable friends without
        // the friends permission gives 2108.
        assertEquals(2102, code(send("OnFacebookGetUserDataError", ObterexFacebookWrapper::getUserData)));
        assertEquals(2108, code(send("OnFacebookGetGameInvitableFriendsError", ObterexFacebookWrapper::getGameInvitableFriends)));
        FacebookPlatform.answerPermissionDialog("user_friends");
        ObterexFacebookWrapper.askFriendsPermission();
        FacebookPlatform.addFriend("fb3", "Cy", null, "http://pic/cy", false);
        // The only friend is one added with false, and game friends fails with 2107.
        assertEquals(2107, code(send("OnFacebookGetGameFriendsError", ObterexFacebookWrapper::getGameFriends)));
    }

    @Test
    public void aGameRequestCancelledOrToAStrangerFails() throws Exception {
        signIn();
        // Without a prepared answer the request gives 2104. A request to fb9, who is not a friend,
        // gives 2103.
        assertEquals(2104, code(send("OnFacebookSendGameRequestError", () -> ObterexFacebookWrapper.sendGameRequest("Hi"))));
        FacebookPlatform.answerGameRequestDialog();
        assertEquals(2103, code(send("OnFacebookSendGameRequestError",
                () -> ObterexFacebookWrapper.sendGameRequestWithPlatformId("fb9", "Hi"))));
    }

    @Test
    public void sharingNeedsPublishPermissionAnAnswerAndAnImageThatExists() throws Exception {
        signIn();
        FacebookPlatform.answerShareDialog();
        // Without publish permission the link share gives 2105. With permission, an image path
        // that does not exist also gives 2105. The story share gives 2104, and no post is recorded
        // for any of them.
        assertEquals(2105, code(send("OnFacebookShareError", () -> ObterexFacebookWrapper.shareLink("T", "D", "u", "i"))));
        FacebookPlatform.answerPermissionDialog("publish_actions");
        ObterexFacebookWrapper.askPublishPermission();
        FacebookPlatform.answerShareDialog();
        assertEquals(2105, code(send("OnFacebookShareError",
                () -> ObterexFacebookWrapper.shareImage("T", "D", "u", "/no/such.png"))));
        assertEquals(2104, code(send("OnFacebookOpenGraphStoryShareError",
                () -> ObterexFacebookWrapper.shareOpenGraphStory("g", "a", "s", "T", "D", "u", "i"))));
        assertTrue(FacebookPlatform.posts.isEmpty());
    }

    private static void signIn() {
        SocialPlatform.signIn("facebook", "fb1", "token1");
    }

    /** Clears the messages, makes the call, and waits for the message the game should receive. */
    private static String send(String method, Runnable call) {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        call.run();
        return TestHost.waitForMessage(method);
    }

    private static ObterexError askFriends() {
        // The result is read as soon as askFriendsPermission returns. The listener must therefore
        // be called before then; otherwise this returns null.
        final ObterexError[] result = new ObterexError[1];
        ObterexFacebookHelper.getInstance().askFriendsPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                result[0] = ObterexError.ErrorNone;
            }

            @Override
            public void onError(ObterexError error) {
                result[0] = error;
            }
        });
        return result[0];
    }

    private static int code(String errorJson) throws JSONException {
        // Error messages are JSON objects whose errorCode field holds the numeric code.
        return new JSONObject(errorJson).getInt("errorCode");
    }

    private static String postId(String message) throws JSONException {
        // Share success messages carry the post id in the post_id field.
        return new JSONObject(message).getString("post_id");
    }
}
