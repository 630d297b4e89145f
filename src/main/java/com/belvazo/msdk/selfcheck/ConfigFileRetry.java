/*
 * Dialog callback that runs the gameid config check again with the same key and the original
 * callback, so each OK on the missing-config dialog retries it.
 */
package com.belvazo.msdk.selfcheck;

class ConfigFileRetry implements SelfCheckTask
{
    final SelfCheck selfCheck;
    private final String gameKey;
    private final SelfCheckTask callback;

    ConfigFileRetry(SelfCheck selfCheck, String gameKey, SelfCheckTask callback)
    {
        this.selfCheck = selfCheck;
        this.gameKey = gameKey;
        this.callback = callback;
    }

    @Override
    public void perform()
    {
        this.selfCheck.checkGameIdConfig(this.gameKey, this.callback);
    }
}
