/*
 * Downloads an APK over HTTP into the app's private updates directory, optionally checks its
 * SHA-256, and starts the system package installer for it. The downloadApk and openInstall methods
 * split that flow into two calls, while installFromUrl does both in one background thread. All
 * three share download, sha256Hex and launchInstall. A JS caller receives "progress" events while
 * bytes arrive, and then one resolve or reject.
 */
package cash.deviant.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Native APK updater.
 *
 * The plugin downloads the APK natively, verifies its SHA-256 against an
 * expected value supplied by the caller (when given), and hands the install
 * off to the system installer.
 *
 * Method: installFromUrl({ url, sha256, filename? })
 *   Resolves { path: '/data/user/0/.../files/updates/...' } on success.
 *   Rejects if the SHA mismatches or any IO step fails.
 */
@CapacitorPlugin(name = "UpdateInstaller")
public class UpdateInstallerPlugin extends Plugin {

    /**
     * Chunk size in bytes (16384) shared by the download loop and the hash loop.
     */
    private static final int BUF = 16 * 1024;
    // Emit a progress event at most once every 100 KB.
    private static final long PROGRESS_INTERVAL_BYTES = 100L * 1024L;

    @PluginMethod
    public void installFromUrl(PluginCall call) {
        String url = call.getString("url");
        String expectedSha = call.getString("sha256");
        // With no filename the file is saved as updates/update.apk.
        String filename = call.getString("filename", "update.apk");

        if (url == null || url.isEmpty()) {
            call.reject("missing url");
            return;
        }

        Context ctx = getContext();
        // Download and hashing block on network and disk, so they run off the calling thread, and
        // the call is settled from this thread.
        new Thread(() -> {
            File apk = null;
            try {
                apk = download(ctx, url, filename, call);
                if (apk == null) return; // download() already rejected the call

                // Verification runs only when a non-empty sha256 was given. The case-insensitive
                // compare lets uppercase hex match the lowercase string from sha256Hex.
                if (expectedSha != null && !expectedSha.isEmpty()) {
                    String actual = sha256Hex(apk);
                    if (!actual.equalsIgnoreCase(expectedSha)) {
                        // Removing the file on mismatch keeps an unverified APK out of
                        // files/updates.
                        apk.delete();
                        call.reject("APK sha256 mismatch: wanted " + expectedSha + ", got " + actual);
                        return;
                    }
                }

                // Resolving after launchInstall only means the installer intent was dispatched,
                // not that the package was installed.
                launchInstall(ctx, apk);
                JSObject result = new JSObject();
                result.put("path", apk.getAbsolutePath());
                call.resolve(result);
            } catch (Throwable t) {
                // Any exception, including one from launchInstall, deletes the downloaded file
                // before rejecting.
                if (apk != null) apk.delete();
                call.reject("install failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, "UpdateInstaller-Download").start();
    }

    /**
     * Download-only: stream the APK from `url` into `files/updates/` and
     * resolve with `{path}` once the SHA-256 matches `sha256` (when supplied).
     * Does NOT launch the system installer — caller drives that via the
     * separate `openInstall` method.
     */
    @PluginMethod
    public void downloadApk(PluginCall call) {
        // Same steps as installFromUrl without the launch. The returned path is meant for a later
        // openInstall.
        String url = call.getString("url");
        String expectedSha = call.getString("sha256");
        String filename = call.getString("filename", "update.apk");

        if (url == null || url.isEmpty()) {
            call.reject("missing url");
            return;
        }

        Context ctx = getContext();
        new Thread(() -> {
            File apk = null;
            try {
                apk = download(ctx, url, filename, call);
                if (apk == null) return;
                if (expectedSha != null && !expectedSha.isEmpty()) {
                    String actual = sha256Hex(apk);
                    if (!actual.equalsIgnoreCase(expectedSha)) {
                        apk.delete();
                        call.reject("APK sha256 mismatch: wanted " + expectedSha + ", got " + actual);
                        return;
                    }
                }
                JSObject result = new JSObject();
                result.put("path", apk.getAbsolutePath());
                call.resolve(result);
            } catch (Throwable t) {
                if (apk != null) apk.delete();
                call.reject("download failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }, "UpdateInstaller-DownloadOnly").start();
    }

    /**
     * Open the system installer for a previously-downloaded APK. Resolves
     * immediately once the intent has been dispatched; the installer's own
     * dialog handles confirmation from there.
     */
    @PluginMethod
    public void openInstall(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("missing path");
            return;
        }
        // Runs on the calling thread and checks only that the file exists. No hash check happens
        // here.
        File apk = new File(path);
        if (!apk.exists()) {
            call.reject("APK missing at " + path);
            return;
        }
        try {
            launchInstall(getContext(), apk);
            call.resolve();
        } catch (Throwable t) {
            call.reject("install launch failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Returns the written file, or null after it has already rejected the call. IO and network
     * errors are thrown so the caller can reject and clean up.
     */
    private File download(Context ctx, String urlStr, String filename, PluginCall call) throws Exception {
        File dir = new File(ctx.getFilesDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        File out = new File(dir, filename);
        // Canonical paths catch names that escape the updates directory. For example, "../x.apk"
        // resolves to the files directory, and "a/x.apk" resolves to updates/a, so both are
        // rejected.
        File outParent = out.getCanonicalFile().getParentFile();
        if (outParent == null || !outParent.equals(dir.getCanonicalFile())) {
            call.reject("invalid filename");
            return null;
        }

        // purge prior downloads
        File[] stale = dir.listFiles();
        // Every earlier file is deleted first, so a path returned by an earlier downloadApk no
        // longer exists after the next download starts.
        if (stale != null) for (File f : stale) f.delete();

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            // Timeouts must be set before getResponseCode, because that call opens the connection.
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(60_000);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect ends up as a non-200 code.
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Only a plain 200 is accepted. Codes such as 206 or 304 reject the call.
            if (code != 200) {
                call.reject("download HTTP " + code);
                return null;
            }
            // This is -1 when the server sends no Content-Length, and it is passed to listeners
            // unchanged.
            long total = conn.getContentLengthLong();
            long written = 0;
            long lastReportedBytes = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[BUF];
                int n;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    written += n;
                    // With full 16 KB reads, the 102400-byte threshold is first reached after 7
                    // chunks (114688 bytes). Each later event comes another 7 chunks on.
                    if (written - lastReportedBytes >= PROGRESS_INTERVAL_BYTES) {
                        lastReportedBytes = written;
                        emitProgress(written, total);
                    }
                }
                fos.flush();
                // Always emit a final progress event, also when Content-Length
                // was unknown (-1).
                emitProgress(written, total);
            }
            return out;
        } finally {
            // Disconnecting in finally also covers the non-200 path that returns null.
            conn.disconnect();
        }
    }

    /**
     * Delivered to JS listeners registered for "progress" on this plugin.
     */
    private void emitProgress(long written, long total) {
        JSObject ev = new JSObject();
        ev.put("written", written);
        ev.put("total", total);
        notifyListeners("progress", ev);
    }

    /**
     * The file is hashed in chunks, so memory use stays at one buffer whatever the APK size.
     */
    private String sha256Hex(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[BUF];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // Each byte of the 32-byte digest becomes two lowercase hex digits, giving a 64-character
        // string.
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void launchInstall(Context ctx, File apk) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws and the caller rejects. A content URI plus the read-grant flag lets the installer
        // app open a file in private storage.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);

        // Tier 1 — ACTION_INSTALL_PACKAGE without a target package; the
        // resolver picks whichever app handles it.
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        install.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        // If the first intent cannot be started, the next tier is tried instead of failing the
        // call.
        if (tryStart(ctx, install)) return;

        // Tier 2 — ACTION_VIEW with the package-archive MIME type.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/vnd.android.package-archive");
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // First try narrow targeting at the system installer package.
        String installerPkg = findSystemInstaller(ctx.getPackageManager(), view);
        if (installerPkg != null) {
            view.setPackage(installerPkg);
            if (tryStart(ctx, view)) return;
            // The package is cleared so the last start resolves against any handler. An exception
            // from that start reaches the caller's catch block.
            view.setPackage(null);
        }
        // Tier 3 — ACTION_VIEW unscoped. Last resort; its failure reaches the caller.
        ctx.startActivity(view);
    }

    /**
     * Catches everything, including ActivityNotFoundException and SecurityException, and reports
     * only success or failure.
     */
    private static boolean tryStart(Context ctx, Intent intent) {
        try { ctx.startActivity(intent); return true; }
        catch (Throwable t) { return false; }
    }

    private static String findSystemInstaller(PackageManager pm, Intent probe) {
        for (ResolveInfo ri : pm.queryIntentActivities(probe, 0)) {
            // Results without activityInfo are skipped. The first matching package, in resolver
            // order, is returned.
            String pkg = ri.activityInfo != null ? ri.activityInfo.packageName : null;
            if (pkg == null) continue;
            if (pkg.endsWith(".packageinstaller")
                    || "com.google.android.packageinstaller".equals(pkg)
                    || "com.android.packageinstaller".equals(pkg)) {
                return pkg;
            }
        }
        return null;
    }
}
