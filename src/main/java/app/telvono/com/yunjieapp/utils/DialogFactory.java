/*
 * Builds dialogs in the app's dialog style at 70% of screen width. The last dialog built is kept
 * in a static field, so setDialogText can update its text view from elsewhere.
 */
package app.telvono.com.yunjieapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import app.telvono.com.yunjieapp.R;

public class DialogFactory {
    /**
     * Every create call overwrites this field, so setDialogText acts only on the latest dialog.
     */
    public static Dialog dialog;
    public static Dialog creatTextDialog(Context context , String tvText){
        dialog = new Dialog(context ,R.style.dialog );
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // For example, a 1080-pixel-wide screen gives 756.
        layoutParams.width = (int) (0.7*Utils.getScreenWidth(context));
        TextView tvLoad = dialog.findViewById(R.id.tvLoad);
        // Null or empty text shows the default string resource.
        if(tvText == null || tvText.length() == 0)
            tvLoad.setText(R.string.sending_vpn_init);
        else
            tvLoad.setText(tvText);
        return dialog;
    }

    public static Dialog creatWebViewDialog(Context context){
        dialog = new Dialog(context ,R.style.dialog );
        dialog.setContentView(R.layout.webviewdialog);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (0.7*Utils.getScreenWidth(context));
        return dialog;
    }

    /**
     * Expects a number; "42" is shown as "42%". The call is ignored before any dialog has been
     * created.
     */
    public static void setDialogText(String text){
        if(dialog!=null){
            TextView tv = dialog.findViewById(R.id.tvLoad);
            tv.setText(text+"%");
        }
    }
}
