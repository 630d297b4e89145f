/*
 * Runnable, posted to the UI thread, that builds the shared dialog with a title and an OK button
 * that runs the callback, then sets the message and shows it at the given level.
 */
package com.belvazo.msdk.selfcheck;

class CallbackDialogTask
    implements Runnable
{
    final SelfCheck selfCheck;
    private final String title;
    private final String buttonText;
    private final SelfCheckTask callback;
    private final String message;
    private final int level;

    CallbackDialogTask(SelfCheck selfCheck, String title, String buttonText, SelfCheckTask callback, String message, int level)
    {
        this.selfCheck = selfCheck;
        this.title = title;
        this.buttonText = buttonText;
        this.callback = callback;
        this.message = message;
        this.level = level;
    }

    @Override
    public void run()
    {
        // This creates the dialog that the next two lines reach through the static field, so it
        // must run first.
        this.selfCheck.showDialogWithCallback(this.title, this.buttonText, this.callback);
        SelfCheck.dialog.setMessage(this.message);
        SelfCheck.dialog.showDialog(this.level);
    }
}
