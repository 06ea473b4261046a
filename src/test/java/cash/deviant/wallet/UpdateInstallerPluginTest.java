/*
 * Drives UpdateInstaller through Capacitor's own message path: a loopback HTTP server serves
 * 300,000 seeded random bytes at /app.apk, and each call posts a JSON message into the WebView's
 * androidBridge interface. call() then steps the Robolectric main looper by hand, parses every
 * fromNative script the bridge evaluates into toPage, and stops at the reply whose callback id
 * matches. Tests check the saved file's path and bytes, the progress events, the installer intent
 * and the exact error messages. Each test gets a fresh server, FileProvider cache and activity.
 */
package cash.deviant.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Calls the plugin as the web page does, through Capacitor's androidBridge, with APKs from a local server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInstallerPluginTest {

    /**
     * Filled with Random(1) before each test, so its contents and therefore sha256() are the same
     * every run.
     */
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private MainActivity activity;
    /**
     * Source of callback ids: post() pre-increments it, so the first id is cb1 and every id in a
     * test is distinct.
     */
    private int callbacks;
    /** Every message Capacitor sent to the page, in order. */
    private final List<JSONObject> toPage = new ArrayList<>();
    /**
     * Held by reference so call() can tell whether the task it just ran evaluated a new script.
     */
    private String lastScript;

    @Before
    public void serveApkAndLaunch() throws Exception {
        new Random(1).nextBytes(apk);
        // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /app.apk has a handler, so any other path such as /gone.apk gets the server's 404.
        server.createContext("/app.apk", exchange -> {
            // Sending the exact length lets the client know the total size, which the last
            // progress event must report.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        // FileProvider keeps its roots in a static cache, which outlives the files dir of an earlier test.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = MainActivityTest.launch();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x turns each digest byte into two lowercase hex digits, giving a 64-character string.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Posts a call to the plugin as the page's Capacitor does; returns its callback id. */
    private String post(String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "UpdateInstaller")
                .put("methodName", method).put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Runs the main looper until the page gets the reply for callbackId, collecting what else it gets. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = post(method, options);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The download runs off the main thread, so an idle looper only means the reply is not
        // posted yet; the loop sleeps 5 ms and retries until this 20-second deadline.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // Each script is a new String, so an unchanged reference means the task evaluated none.
            if (script == null || script == lastScript) continue;
            lastScript = script;
            String prefix = "window.Capacitor.fromNative(";
            assertTrue(script.startsWith(prefix));
            // Cuts the prefix and the closing parenthesis, leaving the JSON argument:
            // "window.Capacitor.fromNative({...})" becomes "{...}".
            JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            // Replies for other callbacks, such as progress events, are kept here for the tests to
            // inspect.
            toPage.add(reply);
            if (reply.getString("callbackId").equals(callbackId)) return reply;
        }
        throw new AssertionError("no reply to " + method);
    }

    /**
     * Fails unless the reply is a rejection, then returns its error message for exact comparison.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private File updates() {
        return new File(activity.getFilesDir(), "updates");
    }

    /**
     * Each call removes one recorded intent from the shadow's queue, returning null when none was
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertInstallerStartedFor(String filename) {
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.parse("content://cash.deviant.wallet.fileprovider/updates/" + filename), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // FLAG_GRANT_READ_URI_PERMISSION is tested as a bit because other flags may be set on the
        // intent too.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadApkSavesTheVerifiedApkAndReportsProgress() throws Exception {
        // Registered without waiting; its reply and the progress events all reach toPage while
        // call() runs the download.
        String listener = post("addListener", new JSONObject().put("eventName", "progress"));
        JSONObject reply = call("downloadApk", new JSONObject().put("url", url("/app.apk")).put("sha256", sha256()));

        assertTrue(reply.getBoolean("success"));
        File saved = new File(reply.getJSONObject("data").getString("path"));
        // With no filename option, the APK is saved as update.apk in the updates directory.
        assertEquals(new File(updates(), "update.apk"), saved);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // downloadApk only saves the file, so no activity may have been started.
        assertNull(nextStarted());

        List<JSONObject> progress = new ArrayList<>();
        for (JSONObject message : toPage) {
            if (message.getString("callbackId").equals(listener)) progress.add(message.getJSONObject("data"));
        }
        // More than one progress event, the last reporting written equal to total equal to the
        // 300,000-byte size.
        assertTrue(progress.size() > 1);
        JSONObject last = progress.get(progress.size() - 1);
        assertEquals(apk.length, last.getLong("written"));
        assertEquals(apk.length, last.getLong("total"));
    }

    @Test
    public void installFromUrlDownloadsAndStartsTheInstaller() throws Exception {
        JSONObject reply = call("installFromUrl",
                new JSONObject().put("url", url("/app.apk")).put("sha256", sha256()).put("filename", "wallet.apk"));

        assertEquals(new File(updates(), "wallet.apk").getPath(), reply.getJSONObject("data").getString("path"));
        assertInstallerStartedFor("wallet.apk");
    }

    @Test
    public void openInstallStartsTheInstallerForADownloadedApk() throws Exception {
        // No sha256 option is given, so the download is accepted without a hash check.
        String path = call("downloadApk", new JSONObject().put("url", url("/app.apk")))
                .getJSONObject("data").getString("path");

        assertTrue(call("openInstall", new JSONObject().put("path", path)).getBoolean("success"));
        assertInstallerStartedFor("update.apk");
    }

    @Test
    public void failuresRejectTheCall() throws Exception {
        assertEquals("missing url", error(call("downloadApk", new JSONObject())));
        assertEquals("missing url", error(call("installFromUrl", new JSONObject())));
        // A filename containing a path segment such as ../ is rejected before anything is
        // downloaded.
        assertEquals("invalid filename", error(call("downloadApk",
                new JSONObject().put("url", url("/app.apk")).put("filename", "../x.apk"))));
        assertEquals("download HTTP 404", error(call("installFromUrl", new JSONObject().put("url", url("/gone.apk")))));

        // Replaces the first two hex digits with 00, so the hash the call is given differs from
        // the served bytes' hash.
        String wrong = "00" + sha256().substring(2);
        assertEquals("APK sha256 mismatch: wanted " + wrong + ", got " + sha256(),
                error(call("installFromUrl", new JSONObject().put("url", url("/app.apk")).put("sha256", wrong))));
        // A rejected download leaves no file behind and starts no installer.
        assertFalse(new File(updates(), "update.apk").exists());
        assertNull(nextStarted());

        assertEquals("missing path", error(call("openInstall", new JSONObject())));
        String gone = new File(updates(), "gone.apk").getPath();
        assertEquals("APK missing at " + gone, error(call("openInstall", new JSONObject().put("path", gone))));

        // With activity checks on, startActivity throws ActivityNotFoundException whenever no
        // activity resolves the intent.
        shadowOf(activity.getApplication()).checkActivities(true); // no installer on this device
        String path = call("downloadApk", new JSONObject().put("url", url("/app.apk")))
                .getJSONObject("data").getString("path");
        // openInstall and installFromUrl report the same exception under different prefixes.
        assertTrue(error(call("openInstall", new JSONObject().put("path", path)))
                .startsWith("install launch failed: ActivityNotFoundException"));
        assertTrue(error(call("installFromUrl", new JSONObject().put("url", url("/app.apk"))))
                .startsWith("install failed: ActivityNotFoundException"));
    }
}
