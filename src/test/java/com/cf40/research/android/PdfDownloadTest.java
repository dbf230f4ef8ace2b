/*
 * Drives the page's loadPdf bridge call and the WebView download listener against a loopback HTTP
 * server. It checks the bytes saved under the activity's external Documents/PDF folder, the VIEW
 * intent built on a content URI, the completion notification and the progress dialog. setUp resets
 * the shared fixture, starts the server on a free port and creates the activity. It then hands the
 * fixture the server's host, port and base path. loadPdf posts the bridge call and polls the last
 * evaluated JavaScript until an answer for its callback id appears. tearDown stops the server
 * after each test.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cf40.research.android.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** loadPdf from the page, and the downloads the page starts. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {
    /**
     * A minimal PDF body: saved files are compared with it byte for byte, and the blob test sends
     * it Base64-encoded as the page's answer.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".getBytes();

    /**
     * Created fresh for each test and stopped in tearDown, so no port or handler carries over
     * between tests.
     */
    private HttpServer server;
    /**
     * Activity under test. The back-key test reassigns it to the second screen, so pdfDir and
     * lastJs follow whichever screen is current.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        // Port 0 lets the OS choose a free port. The real port is read back from getAddress() when
        // the fixture is configured and when the 401 case builds an absolute URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this exact path has a handler. Any other path, such as /docs/api/missing.pdf, gets
        // HttpServer's own 404, which the failure test expects at the head of msg.
        server.createContext("/docs/api/report.pdf", exchange -> {
            // The token must arrive in Authorization exactly as the page sent it, with no scheme
            // prefix. Anything else, including no header, is treated as refused.
            boolean allowed = "T0K".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = allowed ? PDF : new byte[0];
            // For 401 the length -1 declares no body, so the write below of an empty array sends
            // nothing. For 200 the exact PDF length is declared.
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
            // Closing the response stream ends the exchange; the client's read finishes only then.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The activity exists before the address is passed on with base path docs. A relative
        // requestUrl such as api/report.pdf is then expected to reach /docs/api/report.pdf, the
        // handler's path.
        main = main();
        server("127.0.0.1", String.valueOf(server.getAddress().getPort()), "docs");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The folder where the app is expected to save PDFs: a PDF subfolder of the activity's
     * external Documents directory. Several assertions resolve saved or forbidden files against
     * it.
     */
    private File pdfDir() {
        return new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PDF");
    }

    /** Posts loadPdf and waits for the worker threads' answer to the page. */
    private JSONObject loadPdf(String data, String callbackId) throws Exception {
        post(main, "loadPdf", data, callbackId);
        // The download answers asynchronously, so the loop tries up to 500 times with 10 ms
        // sleeps, about five seconds of wall time. It calls idle(0) each turn so answers posted
        // back can be delivered.
        for (int i = 0; i < 500; i++) {
            idle(0);
            String js = lastJs(main);
            // An answer counts only if it is an onPdfDownloadResult call carrying this callbackId.
            // A stale answer from an earlier call, still sitting in lastJs, is therefore never
            // mistaken for this one.
            if (js != null && js.startsWith("javascript:onPdfDownloadResult(") && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // One more idle after the answer, so work queued behind it has run before the
                // caller asserts on the dialog, intent or notification.
                idle(0);
                // The JSON argument is cut from the first '(' to the last ')'. For example,
                // javascript:onPdfDownloadResult({"success":true}) yields {"success":true}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no onPdfDownloadResult");
    }

    @Test
    public void loadPdfFetchesSavesOpensAndNotifies() throws Exception {
        // A relative URL with the right token. The answer must echo the callback id and give the
        // absolute path of the saved file, whose bytes equal PDF.
        JSONObject result = loadPdf("{\"requestUrl\":\"api/report.pdf\",\"token\":\"T0K\",\"fileName\":\"report.pdf\"}", "pdf1");

        File saved = new File(pdfDir(), "report.pdf");
        assertTrue(result.getString("msg"), result.getBoolean("success"));
        assertEquals("pdf1", result.getString("callbackId"));
        assertEquals(saved.getAbsolutePath(), result.getString("filePath"));
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));

        // The viewer is opened through the app's file-provider content URI rather than a file
        // path. The read-permission flag is what lets the receiving app open it.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.cf40.research.android.fileprovider/pdf/report.pdf", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification posted since the fixture was reset, which here is
        // this download's.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("PDF下载完成", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("report.pdf", notification.extras.getString(Notification.EXTRA_TEXT));

        // The progress dialog must be both hidden and dismissed once the answer arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());

        shadowOf((android.app.Application) app()).checkActivities(true); // no app here opens PDFs
        // With activity checking on, starting the VIEW intent finds no handler. The download still
        // reports success, and the missing viewer is only reported by a toast.
        JSONObject unopened = loadPdf("{\"requestUrl\":\"api/report.pdf\",\"token\":\"T0K\",\"fileName\":\"b.pdf\"}", "pdf7");
        assertTrue(unopened.getString("msg"), unopened.getBoolean("success"));
        assertTrue(ShadowToast.showedToast("未找到可打开 PDF 的应用"));
    }

    @Test
    public void loadPdfFailuresAnswerThePage() throws Exception {
        // A missing token and a missing requestUrl both fail with the same empty-parameter
        // message.
        JSONObject noToken = loadPdf("{\"requestUrl\":\"api/report.pdf\",\"fileName\":\"a.pdf\"}", "pdf2");
        assertFalse(noToken.getBoolean("success"));
        assertEquals("入参为空", noToken.getString("msg"));

        JSONObject noUrl = loadPdf("{\"token\":\"T0K\",\"fileName\":\"a.pdf\"}", "pdf3");
        assertEquals("入参为空", noUrl.getString("msg"));

        // api/missing.pdf has no handler, so the server's 404 status must lead the message.
        JSONObject missing = loadPdf("{\"requestUrl\":\"api/missing.pdf\",\"token\":\"T0K\",\"fileName\":\"a.pdf\"}", "pdf4");
        assertFalse(missing.getBoolean("success"));
        assertTrue(missing.getString("msg"), missing.getString("msg").startsWith("HTTP 404"));

        // An absolute requestUrl is used as given. With a token other than T0K, the handler
        // answers 401.
        JSONObject refused = loadPdf("{\"requestUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/docs/api/report.pdf\",\"token\":\"wrong\",\"fileName\":\"a.pdf\"}", "pdf6");
        assertTrue(refused.getString("msg").startsWith("HTTP 401"));

        // A fileName that climbs out of the PDF folder is refused. Nothing is written beside the
        // folder, the earlier failed calls left no a.pdf, and none of the five calls started a
        // viewer.
        JSONObject escape = loadPdf("{\"requestUrl\":\"api/report.pdf\",\"token\":\"T0K\",\"fileName\":\"../x.pdf\"}", "pdf5");
        assertFalse(escape.getBoolean("success"));
        assertEquals("文件名无效", escape.getString("msg"));
        assertFalse(new File(pdfDir().getParentFile(), "x.pdf").exists());
        assertFalse(new File(pdfDir(), "a.pdf").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loadPdfWorksOnTheScreenOpenedAfterTheBackKey() throws Exception {
        String valid = "{\"requestUrl\":\"api/report.pdf\",\"token\":\"T0K\",\"fileName\":\"report.pdf\"}";
        // Builds its own activity instead of using the fixture's. After 1.5 s of idle it completes
        // one download before the back key is pressed.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        main = first.get();
        idle(1500);
        loadPdf(valid, "pdf7");
        // Back finishes the first screen, which is then destroyed. The second screen's download
        // must still succeed and dismiss its own dialog, so nothing used by the download may stay
        // tied to the first screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        first.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        JSONObject result = loadPdf(valid, "pdf8");
        assertTrue(result.getString("msg"), result.getBoolean("success"));
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
    }

    // ---- downloads the page starts

    @Test
    public void blobPdfFromThePageIsSavedAndOpened() throws Exception {
        WebView webView = webView(main);
        // For a blob: URL, the listener does not download anything itself. It evaluates
        // getBlobData() in the page and waits for the value passed to the callback.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:http://127.0.0.1/3f2a", "ua",
                "attachment; filename=\"minutes.pdf\"", "application/pdf", PDF.length);
        assertEquals("javascript:getBlobData()", lastJs(main));
        ValueCallback<String> page = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The page's value arrives as a JSON string literal, hence the quotes around the NO_WRAP
        // Base64 of the PDF bytes.
        page.onReceiveValue("\"" + Base64.encodeToString(PDF, Base64.NO_WRAP) + "\"");

        Intent view = null;
        // The save finishes asynchronously, so the test polls up to about five seconds for the
        // VIEW intent.
        for (int i = 0; i < 500 && view == null; i++) {
            Thread.sleep(10);
            idle(0);
            view = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(view);
        // The file name is taken from the Content-Disposition filename, minutes.pdf, not from the
        // blob URL's last segment.
        assertEquals("content://com.cf40.research.android.fileprovider/pdf/minutes.pdf", view.getData().toString());
        assertArrayEquals(PDF, Files.readAllBytes(new File(pdfDir(), "minutes.pdf").toPath()));
    }

    @Test
    public void emptyBlobAnswerToasts() throws Exception {
        // An empty quoted string from the page means no data. A toast is shown instead of a file
        // being saved.
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("blob:http://127.0.0.1/3f2a", "ua", "", "application/pdf", 0);
        shadowOf(webView(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        // The toast arrives asynchronously, so the loop polls until it appears, for at most about
        // five seconds.
        for (int i = 0; i < 500 && !"PDF 数据为空".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals("PDF 数据为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadIsQueuedWithTheSystemDownloadManager() {
        // An http URL is queued with the system DownloadManager instead of going through the page.
        // With a null Content-Disposition, the title is the URL's last path segment, annual.pdf.
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("http://127.0.0.1:9/files/annual.pdf", "ua",
                null, "application/pdf", 100);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("annual.pdf", shadowOf(request).getTitle().toString());
        assertEquals("http://127.0.0.1:9/files/annual.pdf", shadowOf(request).getUri().toString());
    }
}
