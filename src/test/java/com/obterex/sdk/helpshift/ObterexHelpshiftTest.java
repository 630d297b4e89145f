/*
 * Checks that the support screens open only after the SDK has been installed and has read its
 * config. The title of the latest alert dialog is used to tell which screen, if any, is open.
 */
package com.obterex.sdk.helpshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.helpshift.Helpshift;
import com.obterex.sdk.unity3d.ObterexHelpshiftWrapper;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObterexHelpshiftTest {

    private static String openScreen() {
        // Returns null when no dialog has been shown; otherwise returns the title of the latest
        // one.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void opensTheSupportScreensOnceInitializedFromTheConfig() {
        Activity activity = TestHost.setUp(ObterexHelpshift.class, Helpshift.class);
        ObterexHelpshiftWrapper.showConversation();
        // Before installSdk nothing opens, so no dialog exists yet.
        assertNull(openScreen());

        TestHost.installSdk(activity);
        ObterexHelpshiftWrapper.showConversation();
        assertEquals("Conversation", openScreen());
        ObterexHelpshiftWrapper.showFAQs();
        assertEquals("FAQs", openScreen());
    }
}
