package cash.deviant.wallet;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate so they're picked up
        // by the bridge that super.onCreate constructs.
        registerPlugin(UpdateInstallerPlugin.class);

        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // Clear the opaque theme background so the web content's own
        // background shows through the window, decor view and WebView.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getWindow().getDecorView() != null) {
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        if (bridge != null && bridge.getWebView() != null) {
            WebView wv = bridge.getWebView();
            wv.setBackgroundColor(Color.TRANSPARENT);
            if (wv.getParent() instanceof View) {
                ((View) wv.getParent()).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
