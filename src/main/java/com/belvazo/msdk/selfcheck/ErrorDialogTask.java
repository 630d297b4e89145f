/*
 * Runnable, posted to the UI thread, that shows the shared dialog with a title, message and level
 * but no callback, so its OK button only dismisses it.
 */
package com.belvazo.msdk.selfcheck;

class ErrorDialogTask
    implements Runnable
{
    final SelfCheck selfCheck;
    private final String title;
    private final String buttonText;
    private final String message;
    private final int level;

    ErrorDialogTask(SelfCheck selfCheck, String title, String buttonText, String message, int level)
    {
        this.selfCheck = selfCheck;
        this.title = title;
        this.buttonText = buttonText;
        this.message = message;
        this.level = level;
    }

    @Override
    public void run()
    {
        // This creates the dialog that the next two lines use, so it has to run before them.
        this.selfCheck.showDialogWithCallback(this.title, this.buttonText, null);
        SelfCheck.dialog.setMessage(this.message);
        SelfCheck.dialog.showDialog(this.level);
    }
}
