/*
 * A themed loading dialog whose speed and percent texts callers update while it shows.
 * createDialog applies the CustomProgressDialog style, and each text setter looks up its view in
 * the layout that the constructor sets.
 */
package app.telvono.com.yunjieapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.telvono.com.yunjieapp.R;

/**
 * 加载框: a spinner and under it a buffering line with a speed and a percent.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.loading_dialog);
    }

    public static LoadingDialog createDialog(Context context) {
        return new LoadingDialog(context, R.style.CustomProgressDialog);
    }

    public void setLoadSpeed(String loadSpeed) {
        ((TextView) findViewById(R.id.tvLoadSpeed)).setText(loadSpeed);
    }

    public void setLoadPercent(String loadPercent) {
        ((TextView) findViewById(R.id.tvLoadPercent)).setText(loadPercent);
    }

    /**
     * Hides the whole speed-and-percent row and leaves only the spinner; nothing here shows the
     * row again.
     */
    public void disVisibleBuffer() {
        findViewById(R.id.llBuffer).setVisibility(View.GONE);
    }
}
