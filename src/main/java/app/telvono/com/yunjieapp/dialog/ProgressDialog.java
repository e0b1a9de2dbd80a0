/*
 * The platform progress dialog fixed to a horizontal bar, so callers can set a maximum and a
 * progress count.
 */
package app.telvono.com.yunjieapp.dialog;

import android.content.Context;

/**
 * 下载进度: the platform's progress dialog with a horizontal bar.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        setProgressStyle(STYLE_HORIZONTAL);
    }
}
