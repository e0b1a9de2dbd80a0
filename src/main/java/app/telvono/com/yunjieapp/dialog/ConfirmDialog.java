/*
 * Adds a negative button to the alert builder. The inherited setters return the base Builder type,
 * so setNegativeButton has to come before them in a chain.
 */
package app.telvono.com.yunjieapp.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认框: the alert with a second button.
 */
public class ConfirmDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }
    }
}
