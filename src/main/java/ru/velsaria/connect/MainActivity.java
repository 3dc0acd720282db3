package ru.velsaria.connect;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

/** Opens the bridge on the page with the app's plugins, edge-to-edge and the built-in emoji. */
public class MainActivity extends BridgeActivity {
    private EdgeToEdge edgeToEdge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ActionHapticsPlugin.class);
        registerPlugin(AttachmentGalleryPlugin.class);
        registerPlugin(MediaSavePlugin.class);
        registerPlugin(ProfileSharePlugin.class);
        registerPlugin(PushSettingsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        DailyLauncherIcon.apply(this);
        edgeToEdge = new EdgeToEdge(this, bridge.getWebView());
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                edgeToEdge.pageStarted();
            }

            @Override
            public void onPageLoaded(WebView webView) {
                edgeToEdge.pageLoaded();
            }
        });
        BuiltinEmojiAssets emoji = new BuiltinEmojiAssets(this, bridge.getServerUrl());
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse builtin = emoji.intercept(request);
                return builtin != null ? builtin : super.shouldInterceptRequest(view, request);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PushState.setForeground(this, true);
    }

    @Override
    public void onPause() {
        PushState.setForeground(this, false);
        super.onPause();
    }
}
