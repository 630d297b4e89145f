/*
 * Stand-in for the MaterialDialog library (not served here): a small working dialog with a title,
 * a message and one positive button, holding only the members the SDK calls.
 */
package me.drakeet.materialdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialDialog {
    private final Dialog dialog;
    private final TextView title;
    private final TextView message;
    private final Button positive;

    public MaterialDialog(Context context) {
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        message = new TextView(context);
        positive = new Button(context);
        positive.setVisibility(View.GONE);
        layout.addView(title);
        layout.addView(message);
        layout.addView(positive);
        dialog.setContentView(layout);
    }

    public MaterialDialog setTitle(CharSequence text) {
        title.setText(text);
        return this;
    }

    public MaterialDialog setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    /** Shows a button with the given text; a click runs the listener, which decides on closing. */
    public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        positive.setText(text);
        positive.setOnClickListener(listener);
        positive.setVisibility(View.VISIBLE);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
