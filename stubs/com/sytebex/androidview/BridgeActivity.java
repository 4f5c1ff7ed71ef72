// Stand-in for the web-bridge host activity (com.sytebex.androidview.BridgeActivity; no registry
// serves it). It shows the layout holding the WebView, sets up the Bridge, which loads the plugins
// that assets/capacitor.plugins.json names, and loads the web app's start page. New intents,
// answers to permission requests and the activity's destroy are passed on to the plugins.
package com.sytebex.androidview;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Bridge;

public class BridgeActivity extends AppCompatActivity {
    private static final String TAG = "CustomLog.BridgeActivity";
    /** The web app's start page; its files are not part of this project. */
    private static final String START_URL = "file:///android_asset/public/index.html";

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier(
                "androidview_bridge_layout_main", "layout", getPackageName()));
        load();
    }

    /** Sets up the bridge and its plugins, then loads the start page. The content view is set. */
    protected void load() {
        WebView webView = findViewById(com.sytebex.R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        bridge = new Bridge(this, webView);
        bridge.loadPlugins();
        Log.d(TAG, "Loading " + START_URL);
        webView.loadUrl(START_URL);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null && intent != null) {
            bridge.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (bridge != null) {
            bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) {
            bridge.onDestroy();
        }
        super.onDestroy();
    }
}
