/*
 * OK-button handler for the self-check dialog: it runs the stored callback if there is one, then
 * dismisses the dialog held in the shared static field.
 */
package com.belvazo.msdk.selfcheck;

import com.belvazo.msdk.views.SQCheckDialog;

class DialogConfirmListener
    implements SQCheckDialog.OnPositiveOnclickListener
{
    final SelfCheck selfCheck;
    private final SelfCheckTask callback;

    DialogConfirmListener(SelfCheck selfCheck, SelfCheckTask callback)
    {
        this.selfCheck = selfCheck;
        this.callback = callback;
    }

    @Override
    public void onClick()
    {
        if (this.callback != null)
            this.callback.perform();
        SelfCheck.dialog.dismiss();
    }
}
