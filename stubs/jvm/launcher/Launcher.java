// Stand-in for the phone: starts the stand-in OA server, has Robolectric create the manifest's
// launcher activity and make it visible, and prints what the screen shows. Run it with:
//   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
// -Doa.port (8080), -Doa.user (admin) and -Doa.password (123456) set the server's one user.

package launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import oaserver.OaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        int port = Integer.getInteger("oa.port", 8080);
        HttpServer server = OaServer.start(port, System.getProperty("oa.user", "admin"),
                System.getProperty("oa.password", "123456"), new File("target/oa-files"));
        try {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().visible().get();
            System.out.println("OA server: http://127.0.0.1:" + server.getAddress().getPort());
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Writes the screen to standard output as text instead of drawing it as a device would: an
     * edit field prints as [hint: text], clickable text in parentheses, and any view that is not
     * VISIBLE is skipped along with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println("[" + edit.getHint() + ": " + edit.getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view.isClickable() ? "(" + text + ")" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
