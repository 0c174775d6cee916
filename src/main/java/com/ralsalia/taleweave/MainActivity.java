/*
 * Hosts the Capacitor web app, registers the billing and ads plugins before the bridge starts, and
 * routes the system back button through the page so that open dialogs and in-app history are
 * handled before the app is sent to the background.
 */
package com.ralsalia.taleweave;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(PlayBillingPlugin.class);
        registerPlugin(StoryAdsPlugin.class);
        super.onCreate(savedInstanceState);
        /* Give open dialogs one chance to close before moving the app to the
           background. The root WebView callback then finishes the native event. */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge == null) {
                    moveTaskToBack(true);
                    return;
                }
                bridge.getWebView().evaluateJavascript(
                    "(function(){var dialog=document.querySelector('dialog[open]');if(dialog){dialog.dispatchEvent(new Event('cancel'));return 'dialog';}if(location.pathname!=='/'&&history.length>1){history.back();return 'back';}return 'root';})()",
                    result -> {
                        // evaluateJavascript hands back a JSON-encoded value, so the string
                        // arrives wrapped in quotes; only the root case backgrounds the app, while
                        // the dialog and back cases stay in the page.
                        if ("\"root\"".equals(result)) moveTaskToBack(true);
                    }
                );
            }
        });
    }
}
