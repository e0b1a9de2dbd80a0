/*
 * A themed dialog with a spinner and a caption. setLoadingText looks up the caption in the layout
 * that the constructor sets, each time it is called.
 */
package app.telvono.com.yunjieapp.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.telvono.com.yunjieapp.R;

/**
 * 加载框: a spinner and a text.
 */
public class LoadingView extends Dialog {

    public LoadingView(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.loading_view);
    }

    public void setLoadingText(String loadingText) {
        ((TextView) findViewById(R.id.tvLoadingText)).setText(loadingText);
    }
}
