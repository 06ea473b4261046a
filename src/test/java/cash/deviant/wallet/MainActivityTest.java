/*
 * Checks that MainActivity, once launched, registers the UpdateInstaller plugin, applies the
 * no-action-bar theme and leaves the window, decor view and WebView container transparent. Its
 * launch helper is also used by UpdateInstallerPluginTest to set up the activity.
 */
package cash.deviant.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity as the launcher does, on a device whose WebView is a recent Chrome's. */
    static MainActivity launch() {
        // The shadow reports this package as the device's WebView, so it has to be set before the
        // activity is built for the bridge to see it during creation.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so the Capacitor bridge
        // and its WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Passes only for a ColorDrawable whose ARGB color is 0, which is fully transparent; a null
     * background fails the instanceof check.
     */
    private static void assertTransparent(Drawable background) {
        assertTrue(background instanceof ColorDrawable);
        assertEquals(0, ((ColorDrawable) background).getColor());
    }

    @Test
    public void startRegistersUpdateInstallerAndShowsTheWebContentThrough() {
        MainActivity activity = launch();

        assertTrue(activity.getBridge().getPlugin("UpdateInstaller").getInstance() instanceof UpdateInstallerPlugin);
        // Pins the style's package-qualified resource name, so a renamed or moved style fails here
        // rather than only in the theme check below.
        assertEquals("cash.deviant.wallet:style/AppTheme.NoActionBar",
                activity.getResources().getResourceName(R.style.AppTheme_NoActionBar));
        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());

        assertTransparent(shadowOf(activity.getWindow()).getBackgroundDrawable());
        assertTransparent(activity.getWindow().getDecorView().getBackground());
        WebView webView = activity.getBridge().getWebView();
        // The WebView's parent is the container the bridge places it in, so its background must be
        // transparent as well as the window's.
        assertTransparent(((View) webView.getParent()).getBackground());
    }
}
