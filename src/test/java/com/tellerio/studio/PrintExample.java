package com.tellerio.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would and sends one KeepsakePrint.print call as the web page does:
 * mvn -B test -Dtest=PrintExample -Dhtml=chart.html -DjobName="Star chart"
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    /**
     * Numbers the calls across every test in the run, so each call gets a callbackId no earlier
     * call used.
     */
    private static int calls;

    @Test
    public void print() throws Exception {
        WebView page = start().get().getBridge().getWebView();
        print(page, Files.readString(Paths.get(System.getProperty("html"))), System.getProperty("jobName"));
        finishLoad();
        System.out.println(shadowOf(page).getLastEvaluatedJavascript());
    }

    /** Starts MainActivity with a WebView package installed, as a device has one. */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Cleared so that a test never finishes a view loaded by an earlier test.
        ShadowOffscreenWebView.last = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a print call to the bridge's androidBridge, as native-bridge.js does. */
    static void print(WebView page, String html, String jobName) {
        JSObject options = new JSObject();
        options.put("html", html);
        options.put("jobName", jobName);
        JSObject message = new JSObject();
        message.put("callbackId", String.valueOf(++calls));
        message.put("pluginId", "KeepsakePrint");
        message.put("methodName", "print");
        message.put("options", options);
        ((MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        idle();
    }

    /** Plays the WebView engine's part: the offscreen view finishes loading its HTML. */
    static void finishLoad() {
        WebView view = ShadowOffscreenWebView.last;
        // A rejected call creates no offscreen view, so there is nothing to finish.
        if (view != null) shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        idle();
    }

    /** The bridge's answer to the latest call, or null while that call is pending. */
    static String reply(WebView page) {
        String reply = shadowOf(page).getLastEvaluatedJavascript();
        // Only the answer to the latest callbackId counts; an older answer means the latest call
        // is still pending.
        return reply != null && reply.contains("\"callbackId\":\"" + calls + "\"") ? reply : null;
    }

    static void idle() {
        // Idles every looper, then the main one again, because work on other loopers may post back
        // to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
