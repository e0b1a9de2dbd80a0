/*
 * Drives the portal's document flows against a local server that serves files from a temporary
 * folder. Viewing downloads a file into TelvoNoApp/temp/ and hands it to a viewer app. Page
 * downloads ask first and save into TelvoNoApp/file/. Edits upload the temp copy back, and viewer
 * and web links open AttachmentActivity. The last test covers helpers that other screens call
 * directly. Each test starts its own server and portal and stops the server afterwards.
 */
package app.telvono.com.yunjieapp;

import static app.telvono.com.yunjieapp.TestSupport.await;
import static app.telvono.com.yunjieapp.TestSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import app.telvono.com.yunjieapp.dialog.ProgressDialog;
import app.telvono.com.yunjieapp.update.DownLoadManager;
import app.telvono.com.yunjieapp.utils.ActionUtils;
import app.telvono.com.yunjieapp.utils.Attachment;
import app.telvono.com.yunjieapp.utils.HttpUtils;
import app.telvono.com.yunjieapp.utils.StreamTool;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private HttpServer server;
    private PortalActivity portal;
    private String docs;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        server = TestSupport.startServer(folder);
        portal = TestSupport.portal(server);
        // The download address prefix. The tests append the document id, then "last", then the
        // file name, and expect the id to name the saved file.
        docs = TestSupport.address(server) + "/DocServer/repository/file/download/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // A repeating pattern instead of zeros, so a misplaced or dropped chunk changes the
        // compared bytes; the cast keeps the low eight bits.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        Files.write(new File(folder, name).toPath(), data);
        return data;
    }

    private static File app(String path) {
        return new File(Environment.getExternalStorageDirectory(), "TelvoNoApp/" + path);
    }

    @Test
    public void browseDocAndDocLinksDownloadThenOpenInViewer() throws Exception {
        // Registers the pdf type so that the viewer intent can carry a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] data = serve("report.pdf", 5000);
        call(portal, "browseDoc", docs + "42/last/report.pdf");
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        // Waits until the progress dialog closes and an activity start is recorded, because the
        // download runs on its own thread.
        await(() -> !pd.isShowing() && shadowOf(portal).peekNextStartedActivity() != null);
        assertEquals(100, pd.getProgress());
        assertArrayEquals(data, Files.readAllBytes(app("temp/42.pdf").toPath()));
        Intent view = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file goes out through a content URI from the app's FileProvider, not a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("app.telvono.com.yunjieapp.fileprovider", view.getData().getAuthority());
        assertEquals("application/pdf", view.getType());

        // a page link, and no viewer for the type
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that nothing resolves fails, which lets the
        // portal's missing-viewer message appear.
        serve("memo.doc", 300);
        WebView web = TestSupport.webView(portal);
        // True means the portal handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, docs + "43/last/memo.doc"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("缺少该文件类型'.doc'的识别程序，请先安装相应的软件!", ShadowToast.getTextOfLatestToast());
        // The file is saved even though no viewer can open it.
        assertEquals(300, app("temp/43.doc").length());

        // the connection breaks after the first part: an error, and no try to open the part
        server.createContext("/DocServer/repository/file/download/44/", ex -> {
            // A length of 0 selects chunked transfer, so the client cannot tell the body is short
            // until the exception breaks the connection.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[100]);
            ex.getResponseBody().flush();
            throw new IOException("cut");
        });
        ShadowToast.reset();
        call(portal, "browseDoc", docs + "44/last/cut.pdf");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        Thread.sleep(500); // the download's thread would try the viewer right after
        shadowOf(Looper.getMainLooper()).idle();
        // The message is still the failure text after the wait, so no viewer attempt replaced it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("获取文件失败，请重试!"));
    }

    @Test
    public void pageDownloadAsksThenSavesIntoFileFolder() throws Exception {
        byte[] data = serve("my plan.txt", 2000);
        // The encoded name in the URL appears decoded and without its extension in the prompt, and
        // the file is saved under its id, as 7.txt.
        shadowOf(TestSupport.webView(portal)).getDownloadListener()
                .onDownloadStart(docs + "7/last/my%20plan.txt", "", "", "text/plain", 2000);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载", shadowOf(ask).getTitle());
        assertEquals("确定下载文件my plan吗?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(portal).peekNextStartedActivity() != null);
        assertArrayEquals(data, Files.readAllBytes(app("file/7.txt").toPath()));
    }

    @Test
    public void editDocPostsTheEditedFile() throws Exception {
        File edited = app("temp/77.doc");
        edited.getParentFile().mkdirs();
        // A CRLF, a boundary-like "--" and a NUL byte check that the upload carries the bytes
        // unchanged.
        byte[] data = "edited\r\n--x\0".getBytes("UTF-8");
        Files.write(edited.toPath(), data);
        call(portal, "editDoc", "77", "db", "tbl", "rel", "row1");
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "77.doc").toPath()));
        // A successful upload deletes the local temp copy.
        assertFalse(edited.exists());

        call(portal, "editDoc", "78", "db", "tbl", "rel", "row1");
        // There is no temp file for id 78, so nothing is posted.
        await(() -> "没有编辑文件不用提交!".equals(ShadowToast.getTextOfLatestToast()));
        Files.write(edited.toPath(), data);
        server.stop(0);
        // The server is stopped, so the post fails and the local edit is kept for another try.
        call(portal, "editDoc", "77", "db", "tbl", "rel", "row1");
        assertEquals("提交失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(edited.exists());
    }

    @Test
    public void browseDocByViewAndHttpLinksOpenAttachmentActivity() throws Exception {
        String url = docs + "9/last/a.html";
        call(portal, "browseDocByView", "公文", url);
        Intent open = shadowOf(portal).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), open.getComponent().getClassName());
        // A plain http link counts as handled and opens the page in AttachmentActivity under the
        // generic title.
        assertTrue((Boolean) call(portal, "contentAnalysis", "http://example.org/x"));
        Intent page = shadowOf(portal).getNextStartedActivity();
        assertEquals("网页浏览", page.getStringExtra("docTitle"));
        assertEquals("http://example.org/x", page.getStringExtra("docUrl"));
        // An empty address is refused with a message instead of opening a screen.
        call(portal, "browseDocByView", "公文", "");
        await(() -> "查看文件地址不存在!".equals(ShadowToast.getTextOfLatestToast()));

        AttachmentActivity doc = Robolectric.buildActivity(AttachmentActivity.class, open).setup().get();
        assertEquals("公文", doc.getTitle());
        WebView web = (WebView) ((ViewGroup) doc.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // With two history entries, the first back press goes back within the page and the second
        // one finishes the activity.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "#2");
        doc.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(doc.isFinishing());
        doc.onBackPressed();
        assertTrue(doc.isFinishing());
    }

    @Test
    public void callsForOtherCallers() throws Exception {
        byte[] data = serve("app.apk", 3000);
        ProgressDialog pd = new ProgressDialog(portal, R.style.dialog);
        File apk = DownLoadManager.getFileFromServer(docs + "1/last/app.apk", pd);
        // The update download saves under the name yjapp.apk rather than the served name, and sets
        // the dialog's maximum and progress to the byte count.
        assertEquals("yjapp.apk", apk.getName());
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        assertEquals(3000, pd.getMax());
        assertEquals(3000, pd.getProgress());

        Attachment attachment = new Attachment();
        attachment.downloadAttachment(docs + "6/last/missing.apk"); // fails with no activity to tell
        // With the UPDATE type, the file is saved into TelvoNoApp/update/ under its id instead.
        attachment.setFileSdomType(Attachment.UPDATE);
        attachment.downloadAttachment(docs + "5/last/app.apk");
        assertArrayEquals(data, Files.readAllBytes(app("update/5.apk").toPath()));

        ActionUtils.login(TestSupport.address(server), TestSupport.USER, TestSupport.PASSWORD);
        String json = HttpUtils.upload(TestSupport.address(server) + "/JBIZ/imUploadImageAction", apk);
        assertTrue(json, json.startsWith("{\"code\":0,"));

        // Reading a stream to its end returns exactly its bytes.
        assertArrayEquals(data, StreamTool.readInputStream(new ByteArrayInputStream(data)));
    }
}
