/*
 * An AlertDialog whose constructor adds an OK button that dismisses it, and whose setMessage
 * returns the dialog itself so that calls can be chained.
 */
package com.dorledor.sideloadremover.SweetAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog: a message with an OK button that closes it.
 */
public class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, int type) {
        super(context);
        // A button without a listener closes the dialog when it is pressed.
        setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
    }

    /**
     * Returns this rather than void, so a caller can write setMessage(...).show().
     */
    public MessageDialog setMessage(String message) {
        super.setMessage(message);
        return this;
    }
}
