/*
 * Takes a server address, a user name and a password, and signs in on a background thread. On
 * success it stores the address and the name and moves on to PortalActivity. The preference file
 * fills in both fields on the next start, and the password is never stored.
 */
package app.telvono.com.yunjieapp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.telvono.com.yunjieapp.utils.ActionUtils;
import app.telvono.com.yunjieapp.utils.DialogFactory;
import app.telvono.com.yunjieapp.utils.Utils;

/**
 * 登录: signs in against the server, keeps the address and the user name, and opens the portal
 * with the session cookie.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the session cookie from the last successful sign-in. It is static so that screens
     * started later can read it, and this class sets it only on success.
     */
    public static String cookieval;
    private final String F_URL = "url";
    private final String F_USERNAME = "username";
    private String sharedSetting = "justep_ynoa";
    private SharedPreferences sharedPreferences;
    private EditText etUrl;
    private EditText etUsername;
    private EditText etPassword;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        sharedPreferences = getSharedPreferences(sharedSetting, MODE_PRIVATE);
        etUrl = findViewById(R.id.etUrl);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etUrl.setText(sharedPreferences.getString(F_URL, ""));
        etUsername.setText(sharedPreferences.getString(F_USERNAME, ""));
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Trimmed first and then converted to half-width, so a leading full-width space U+3000
        // survives the trim and ends up as an ordinary space.
        final String url = Utils.toBj(etUrl.getText().toString().trim());
        final String username = etUsername.getText().toString().trim();
        // The password is not trimmed, so spaces in it count.
        final String password = etPassword.getText().toString();
        if (url.equals("") || username.equals("")) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before the thread starts, and dismissed on the UI thread whatever the result.
        mDialog = DialogFactory.creatTextDialog(this, null);
        mDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the network call off the UI thread; a null result means the sign-in failed.
                final String cookie = ActionUtils.login(url, username, password);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if (cookie == null) {
                            Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        cookieval = cookie;
                        // Saved only after success, so a mistyped address never replaces the
                        // stored one.
                        sharedPreferences.edit().putString(F_URL, url).putString(F_USERNAME, username).apply();
                        startActivity(new Intent(LoginActivity.this, PortalActivity.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // in the portal does not return here.
                        finish();
                    }
                });
            }
        }).start();
    }
}
