/*
 * Lists the SDK's error outcomes as enum constants, each pairing a numeric code with an English
 * message, grouped by code range: general 0 to 106, account 1101 to 1208, social login 2000 to
 * 2303, payment and billing 3000 to 3902, BI 4000 and 4001, and 9999 as a fallback. fromCode maps
 * a number back to a constant. getLocalizedErrorMsg looks up a string resource named after the
 * code in the current activity. toJsonString bundles code, English message, localized message and
 * an optional extra text into one JSON string. The extra text is the only field that changes after
 * class loading, and it is stored on the constant itself.
 */
package com.obterex.sdk;

import android.app.Activity;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum ObterexError {
    // General.
    ErrorNone(0, "No error"),
    /**
     * Codes below 1000 are padded with one leading zero for the resource lookup, so this one uses
     * the resource fp__error_0100.
     */
    SdkNotInstall(100, "SDK install failed"),
    FailedToConnectToConfigServer(101, "Failed to connect to config server"),
    InvalidConfigRequestData(102, "Config server request data failed"),
    FailedToParseConfig(103, "Parse config failed"),
    InvalidConfigData(104, "Invalid game config"),
    ReflectionError(105, "Reflection error"),
    NoLocalConfigFound(106, "No local configuration found"),

    // Account errors.
    WrongSignature(1101, "Signature incorrect"),
    FailedCreateID(1102, "Failed to create ObteRex ID, please try again later"),
    WrongGameID(1103, "Incorrect game ID"),
    WrongEmail(1104, "Invalid email"),
    WrongPassword(1105, "Incorrect password"),
    WrongGUID(1106, "Invalid GUID"),
    EmailExisted(1107, "Email has already been used"),
    FailedCreateAccount(1108, "Failed to create account"),
    AccountBound(1109, "This account has already been bound"),
    EmailNotFound(1110, "Unable to find email"),
    LoginFailed(1111, "Login failed"),
    PasswordLength(1112, "Password length error"),
    FailedResetPassword(1113, "Reset password failed"),
    WrongResetPasswordToken(1114, "Reset password failed due to invalid token"),
    EmptyResetPasswordToken(1115, "Reset password failed due to empty token"),
    PasswordNotChanged(1116, "New password is similar to old one"),
    FailedChangePassword(1117, "Change password failed"),
    FailedAccountNotFound(1118, "Account not found"),
    FailedResetPasswordEmail(1119, "Couldn't send password reset email to your email address"),
    FailedWrongGameSetting(1120, "Invalid game settings"),
    FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
    EmptyFPID(1122, "Empty FPID"),
    WrongPlatformId(1123, "Incorrect platform ID"),
    FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
    ReachLoginLimit(1125, "Login limit exceeded"),
    EmailTooLong(1126, "Email too long"),
    EmptySession(1127, "Session is empty"),
    SessionNotFound(1128, "Session not found"),
    SessionExpired(1129, "Session expired"),
    SessionAppMismatch(1130, "Session and current game ID mismatch"),
    BadPlatformToken(1131, "Platform token error"),
    BadPlatformType(1132, "Platform type error"),
    InvalidPlatformToken(1133, "Platform token invalid"),
    PlatformIdFpidMismatch(1134, "Platform ID and Obterex ID do not match"),
    PlatformInfoNotFound(1135, "Platform information is not found"),
    BadMobileCountryCode(1136, "Mobile country code is invalid"),
    BadMobileNumber(1137, "Mobile number is invalid"),
    MobileExist(1138, "This mobile number has been taken"),
    MobileNotFound(1139, "This mobile number does not exist"),
    FailedGenerateConfirmCode(1140, "Failed to generate confirmation code"),
    BadConfirmCode(1141, "Confirmation code is invalid"),
    MobileNotConfirmed(1142, "This mobile number has not been confirmed"),
    FailedResetPasswordMobile(1143, "Failed to reset password for this mobile number"),
    InvalidSession(1150, "InvalidSession"),
    UnknownAccountType(1200, "Account type unknown"),
    UserNotLoggedIn(1201, "User not logged in"),
    UserAlreadyLoggedIn(1202, "User already logged in"),
    LoginInProgress(1203, "Another login currently in progress"),
    WrongLoginParams(1204, "Login parameters invalid"),
    FailedLoginAccount(1205, "Login failed"),
    AccountBoundToOther(1206, "Bind account failed"),
    FailedToConnectToAccountServer(1207, "Connect to account server failed"),
    FailedToParseAccountResponse(1208, "Failed to parse account response data"),

    // WeChat module error coder.
    WechatClientIssue(2000, "WeChat: Client error"),
    WechatUserCancel(2001, "WeChat: User cancelled action"),
    WechatLoginFailed(2002, "WeChat: User login failed"),
    WechatDiffId(2003, "WeChat: Inconsistent WeChat accounts"),
    WechatNotInWhiteList(2004, "WeChat: Not in White List"),
    WechatAccountBoundToOther(2005, "WeChat: Obterex ID is already bound to another account"),
    WechatGetUserDataFailed(2006, "WeChat: Failed to get user data"),
    WechatException(2007, "WeChat: Undefined exception"),
    WechatGetFriendsDataFailed(2008, "WeChat: Get friends data failed"),

    // Facebook module error coder.
    FacebookNotLoggedIn(2100, "Facebook: User not logged in"),
    FacebookLoginFailed(2101, "Facebook: User login failed"),
    FacebookGetUserDataFailed(2102, "Facebook: Failed to get user data"),
    FacebookSendRequestError(2103, "Facebook: Failed to send game invite"),
    FacebookUserCanceledAction(2104, "Facebook: User cancelled action"),
    FacebookException(2105, "Facebook: User cancelled action"),
    FacebookAccountBoundToOther(2106, "Facebook: ObteRex ID is already bound to another account"),
    FacebookGetFriendsDataFailed(2107, "Facebook: Get friends data failed"),
    FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),

    // VK module error code.
    VkNotLoggedIn(2200, "VK: User not logged in"),
    VkLoginFailed(2201, "VK: User login failed"),
    VkCaptchaError(2202, "VK: Captcha error"),
    VkAccessDenied(2203, "VK: Access denied"),
    VkAcceptUserTokenFailed(2204, "VK: Accept user token failed"),
    VkReceiveNewTokenFailed(2205, "VK: Get user token failed"),
    VkRenewTokenFailed(2206, "VK: Token renew failed"),
    VkException(2207, "VK: Undefined exception"),
    VkUserCanceledAction(2208, "VK: User cancelled action"),
    VkGetUserDataFailed(2209, "VK: Failed to get user data"),
    VkAccountBoundToOther(2210, "VK: ObteRex ID is already bound to another account"),
    VkGetFriendsDataFailed(2211, "VK: Get friends data failed"),

    // Google Plus module error code.
    GooglePlusCurrentPersonIsNull(2300, "Google Plus: Get current user data failed"),
    GooglePlusGetAccessTokenFailed(2301, "Google Plus: Get user token failed"),
    GooglePlusConnectionFailed(2302, "Google Plus: Connection failed"),
    GooglePlusAccountBoundToOther(2303, "Google Plus: ObteRex ID is already bound to another account"),

    // Payment module error code.
    FailedToConnectPaymentServer(3000, "Connection to payment server failed"),
    InvalidPaymentRequestData(3001, "Payment request data invalid"),
    FailedToParsePaymentResponse(3002, "Failed to parse payment response data"),
    UnsuccessfulPaymentResponsedata(3003, "Payment server response invalid"),
    /**
     * Declaration order does not affect fromCode here, because each code appears on exactly one
     * constant.
     */
    NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
    ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
    ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),


    // Iab(Google play billing) module error code
    InitGoogleIabFailed(3100, "Google Iab: Initialization error"),
    GoogleIabFailedToBuy(3101, "Google Iab: Purchase failed"),
    GoogleAccountNotConfigured(3102, "Google Iab: Google account not configured"),
    GoogleIabFailedToConsume(3103, "Google Iab: Unable to complete purchase"),
    GoogleIabUserCanceled(3104, "Google Iab: User canceld the purchase"),
    GoogleIabItemUnavailable(3105, "Google Iab: The item is not available"),
    GoogleIabAlreadyOwned (3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),

    // BI module error code.
    BiNoSuchEvent(4000, "BI: No such BI event"),
    BiEventPropertiesNotValid(4001, "BI: BI event properties are not valid"),

    /**
     * Returned by fromCode for any number no constant carries.
     */
    ErrorUnspecific(9999, "Unspecific error");

    /**
     * Fixed per constant at class load; fromCode, the resource name and the JSON output are all
     * derived from it.
     */
    private int errorCode;
    private String errorMsg;
    /**
     * Enum constants are single shared instances, so an extra set by one caller stays visible to
     * every later caller of the same constant until it is set again.
     */
    private String extra;


    ObterexError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Numeric code used by fromCode to map back to a constant.
     */
    public int getIntValue() {
        return errorCode;
    }

    /**
     * Linear scan over values(), stopping at the first constant whose code equals x; e.g. 1107
     * gives EmailExisted and 5 gives ErrorUnspecific.
     */
    public static ObterexError fromCode(int x) {
        ObterexError result = ErrorUnspecific;
        for (ObterexError e : ObterexError.values()) {
            if (e.getIntValue() == x) {
                result = e;
                break;
            }
        }
        return result;
    }

    /**
     * Passing null removes the "extra" key from later toJsonString output.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * English version message.
     */
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Localized message, falling back to the English one.
     */
    public String getLocalizedErrorMsg() {
        // The current activity supplies both the resources and the package name used for the
        // lookup.
        Activity activity = ContextUtils.getCurrentActivity();
        String errorCodeStr;
        // Integer division is 0 only for codes between -999 and 999, e.g. 106 becomes "0106" and 0
        // becomes "00", while 1101 stays "1101".
        if (errorCode / 1000 == 0) {
            errorCodeStr = "0" + errorCode;
        } else {
            errorCodeStr = "" + errorCode;
        }
        // getIdentifier returns 0 when no resource has this name.
        int resID = activity.getResources().getIdentifier("fp__error_" + errorCodeStr, "string", activity.getPackageName());
        String localizedMsg;
        try {
            // An id of 0 makes getString throw, and the catch then falls back to the English
            // message, so a missing translation still yields text.
            localizedMsg = activity.getString(resID);
        } catch (Exception e) {
            e.printStackTrace();
            localizedMsg = errorMsg;
        }
        return localizedMsg;
    }

    /**
     * Always includes errorCode, errorMsg and errorLocalizedMsg, and adds extra only when it is
     * non-null.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        String jsonString = null;
        try {
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMsg", errorMsg);
            jsonObject.put("errorLocalizedMsg", getLocalizedErrorMsg());
            if (extra != null) {
                jsonObject.put("extra", extra);
            }
            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when a put throws JSONException, because jsonString keeps its initial value.
        return jsonString;
    }

}
