/*
 * Shows one document or web page in a full-screen WebView, titled with the docTitle extra and
 * loading the docUrl extra; the back key steps back through the page history before it leaves the
 * screen.
 */
package app.telvono.com.yunjieapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.telvono.com.yunjieapp.view.WebviewUtils;

/**
 * 查看文件或网页: shows docTitle and loads docUrl with the session cookie of the shared CookieManager.
 */
public class AttachmentActivity extends AppCompatActivity {

    private WebView docView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("docTitle"));
        docView = new WebView(this);
        setContentView(docView);
        // Without a client set, the WebView hands followed links to a browser app; with one, links
        // load inside this view.
        docView.setWebViewClient(new WebViewClient());
        WebviewUtils.setPermissions(docView, this);
        docView.loadUrl(getIntent().getStringExtra("docUrl"));
    }

    @Override
    public void onBackPressed() {
        if (docView.canGoBack()) {
            docView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
