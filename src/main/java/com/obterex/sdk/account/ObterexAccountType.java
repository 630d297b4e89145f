package com.obterex.sdk.account;

import com.obterex.sdk.ObterexError;

/** The kinds of account a player logs in with: the device's express account, email, social. */
public enum ObterexAccountType {
    /**
     * Several social types share "login_with_sns", so the passport method alone does not tell the
     * platforms apart; the name does.
     */
    Express("express", "login_as_express", null),
    Email("email", "login_with_email", null),
    /**
     * A GooglePlus sign-in that does not complete surfaces as a connection failure rather than as
     * a cancel.
     */
    Facebook("facebook", "login_with_sns", ObterexError.FacebookUserCanceledAction),
    Vk("vk", "login_with_sns", ObterexError.VkUserCanceledAction),
    Wechat("wechat", "login_with_sns", ObterexError.WechatUserCancel),
    GooglePlus("googleplus", "login_with_sns", ObterexError.GooglePlusConnectionFailed);

    private final String name;
    /** The passport method that logs in with this type. */
    final String loginMethod;
    /** What a social platform's sign-in ends in when the player doesn't sign in; null when not social. */
    final ObterexError signInError;

    ObterexAccountType(String name, String loginMethod, ObterexError signInError) {
        this.name = name;
        this.loginMethod = loginMethod;
        this.signInError = signInError;
    }

    /**
     * The type with the given name ("express", "email", "facebook", "vk", "wechat", "googleplus").
     * @param name The type's name
     * @return The type, null for an unknown name
     */
    public static ObterexAccountType fromString(String name) {
        // The match is exact and case-sensitive. A null or unknown name falls through to null, so
        // callers must check the result.
        for (ObterexAccountType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return The type's name, as the passport and the game know it
     */
    public String getName() {
        return name;
    }
}
