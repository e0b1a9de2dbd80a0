/*
 * A thin chainable wrapper over the platform AlertDialog.Builder: each setter forwards to it and
 * returns this builder, and create hands back the platform dialog.
 */
package app.telvono.com.yunjieapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框: a title, a message and one button, which calls its listener and closes the dialog.
 */
public class AlertDialog {

    public static class Builder {
        /**
         * Protected so that ConfirmDialog's builder can add a negative button to the same platform
         * builder.
         */
        protected final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Dialog create() {
            return builder.create();
        }
    }
}
