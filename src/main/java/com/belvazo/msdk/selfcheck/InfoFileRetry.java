/*
 * Dialog callback for the missing-info-file dialog; confirming it runs the full gameid config
 * check again with the same key and the original callback.
 */
package com.belvazo.msdk.selfcheck;

class InfoFileRetry implements SelfCheckTask
{
    final SelfCheck selfCheck;
    private final String gameKey;
    private final SelfCheckTask callback;

    InfoFileRetry(SelfCheck selfCheck, String gameKey, SelfCheckTask callback)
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
