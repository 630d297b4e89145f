/*
 * Forwards two static calls to the ObterexHelpshift singleton: one opens the conversation screen,
 * the other shows FAQs.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.helpshift.ObterexHelpshift;

public class ObterexHelpshiftWrapper {

    public static void showConversation() {
        ObterexHelpshift.getInstance().showConversation();
    }

    public static void showFAQs() {
        ObterexHelpshift.getInstance().showFAQs();
    }

}
