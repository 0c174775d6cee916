/*
 * Drives MainActivity as the app and its page would. The constructor starts the activity through
 * Robolectric and keeps its shadow WebView; send posts a bridge message to TaleWeaveBilling, and
 * answer drains the main looper and finds the reply script. Calls go send, then answer, since
 * replies only arrive once main-looper tasks run; call does both for one method. Scripts seen are
 * kept across answer calls, so a reply drained while waiting for another id is still found later.
 */
package com.ralsalia.taleweave;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the app does and talks to its bridge as the page does. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ShadowWebView web;
    private final List<String> scripts = new ArrayList<>();
    /**
     * Gives each call a new callbackId, starting at 1.
     */
    private int calls;

    Page() {
        // The host's part: Robolectric names no WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.getBridge().getWebView());
    }

    /** Calls TaleWeaveBilling as the page does and waits until the plugin thread has run it; returns the call's id. */
    String send(String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "TaleWeaveBilling").put("methodName", method)
            .put("options", new JSONObject(options)).put("type", "message").toString());
        CountDownLatch done = new CountDownLatch(1);
        // The bridge runs tasks on its plugin thread one after another, so this one counts down
        // only after the message queued before it has been handled; the await result is ignored,
        // so after 10 seconds send returns anyway.
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        return id;
    }

    /** Runs the main looper dry, keeping the scripts sent to the page; returns the answer to id. */
    JSONObject answer(String id) throws Exception {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            String before = web.getLastEvaluatedJavascript();
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Compares references, not text: a new script counts even if equal in text to the last
            // one. Only the last script a single task evaluates is kept.
            if (web.getLastEvaluatedJavascript() != before) scripts.add(web.getLastEvaluatedJavascript());
        }
        String prefix = "window.Capacitor.fromNative(";
        for (String script : scripts) {
            if (!script.startsWith(prefix)) continue;
            // Drops the prefix and the closing parenthesis, leaving the JSON the bridge passed to
            // fromNative.
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (id.equals(answer.getString("callbackId"))) return answer;
        }
        // Null when no reply to id has been seen yet.
        return null;
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }
}
