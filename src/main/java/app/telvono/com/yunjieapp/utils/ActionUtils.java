/*
 * Sends POST requests to a server with a session cookie, logging in on demand and logging out
 * after enough requests. Host and credentials from the latest call are kept in static fields so
 * doLogin and doLogout, which take no arguments, can rebuild their URLs; sessionid and count are
 * shared by all callers. excutePost and login both overwrite these fields before signing in.
 */
package app.telvono.com.yunjieapp.utils;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActionUtils {
    /**
     * Holds only the name=value part of the login cookie, sent as-is in the cookie header; null or
     * empty means a login is needed.
     */
    public static String sessionid;
    /**
     * Counts requests since the last successful logout, and is reset to zero only when logout
     * returns 200.
     */
    private static int count = 0;
    private static String _host = "https://oa.example";
    private static String _username = "";
    private static String _password = "";

    public static String excutePost(String host, String username, String password, String actionURL) {
        _host = host;
        _username = username;
        _password = password;
        String result = "";
        // Login happens only when no session is held, so a changed host or user does not force a
        // new login while a session exists.
        if (sessionid == null || "".equals(sessionid)) {
            sessionid = doLogin();
        }
        try {
            URL url = new URL(actionURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("cookie", sessionid);
            // Redirects are not followed, so a redirecting reply leaves resCode other than 200 and
            // the result stays empty.
            connection.setInstanceFollowRedirects(false);
            connection.addRequestProperty("Accept-Charset", "UTF-8;");
            connection.setRequestMethod("POST");
            int resCode = connection.getResponseCode();
            connection.connect();
            if (HttpURLConnection.HTTP_OK == resCode) {
                InputStream is = connection.getInputStream();
                result = readData(is, "UTF-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 请求超过60次后注销会话
            count++;
            if(count > 60){
                doLogout();
            }
        }

        return result;
    }

    /**
     * Signs in as excutePost does and keeps the session for later calls; null when it failed.
     */
    public static String login(String host, String username, String password) {
        _host = host;
        _username = username;
        _password = password;
        sessionid = doLogin();
        return sessionid;
    }

    public static String readData(InputStream inSream, String charsetName) throws Exception {

        // Bytes are collected first and decoded once, so a multibyte character split across two
        // 1024-byte reads is not broken.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int len = -1;

        try {
            while ((len = inSream.read(buffer)) != -1) {

                outStream.write(buffer, 0, len);

            }
        } finally {
            inSream.close();
        }

        byte[] data = outStream.toByteArray();

        outStream.close();

        return new String(data, charsetName);

    }

    private static String doLogin() {
        String result = null;
        String host = _host;
        if (!host.startsWith("http"))
            host = "http://" + host;
        String pwd = new MD5().getMD5ofStr(_password);
        String url = host + "/JBIZ/system/User/MD5login?username=" + Uri.encode(_username) + "&password=" + pwd + "&captcha=no_captcha&language=zh_CN&time=" + System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);

            connection.connect();
            String headerField = connection.getHeaderField("set-cookie");
            if (headerField != null) {
                // 只保留 cookie 的 name=value 部分
                int to = headerField.indexOf(";");
                // For example, SID=abc; Path=/ is stored as SID=abc.
                result = to >= 0 ? headerField.substring(0, to) : headerField;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void doLogout() {
        String host = _host;
        if (!host.startsWith("http"))
            host = "http://" + host;
        String url = host + "/JBIZ/system/User/logout?time=" + System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();

            connection.setRequestProperty("cookie", sessionid);
            int resCode = connection.getResponseCode();
            connection.connect();
            Log.d("conn_resCode", resCode + "");
            if(resCode == HttpURLConnection.HTTP_OK){
                sessionid = null;
                count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
