package com.tellerio.studio;

import static com.tellerio.studio.PrintExample.finishLoad;
import static com.tellerio.studio.PrintExample.print;
import static com.tellerio.studio.PrintExample.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeepsakePrintPluginTest.ShadowPrintService.class)
public class KeepsakePrintPluginTest {
    private static final String HTML = "<h1>Star chart</h1>";

    /** Test stand-in for Android's print service, which Robolectric lacks: it keeps the last job. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        static String jobName;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            document = documentAdapter;
            return null;
        }
    }

    private ActivityController<MainActivity> app;
    private WebView page;

    @Before
    public void start() {
        ShadowPrintService.jobName = null;
        app = PrintExample.start();
        page = app.get().getBridge().getWebView();
    }

    @Test
    public void startRegistersThePluginAndLoadsTheApp() {
        assertNotNull(app.get().getBridge().getPlugin("KeepsakePrint"));
        assertEquals("https://localhost", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void printLoadsTheHtmlOfflineAndPresentsItOnceLoaded() {
        print(page, HTML, "Star chart");
        WebView view = ShadowOffscreenWebView.last;
        assertEquals(HTML, shadowOf(view).getLastLoadDataWithBaseURL().data);
        WebSettings settings = view.getSettings();
        assertFalse(settings.getJavaScriptEnabled() || settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(settings.getBlockNetworkLoads());
        assertNull(ShadowPrintService.jobName);

        finishLoad();
        assertEquals("Star chart", ShadowPrintService.jobName);
        assertTrue(reply(page).contains("\"data\":{\"presented\":true}"));
    }

    @Test
    public void closingTheWindowCancelsThePendingPrint() {
        print(page, HTML, "Star chart");
        app.pause().stop().destroy();
        PrintExample.idle();
        assertTrue(reply(page).contains("PRINT_CANCELLED"));
        assertTrue(shadowOf(ShadowOffscreenWebView.last).wasDestroyCalled());
    }

    @Test
    public void blankHtmlIsRejected() {
        print(page, " \n ", "Star chart");
        assertTrue(reply(page).contains("PRINT_INVALID_DOCUMENT"));
    }

    @Test
    public void onePreviewAtATimeUntilItFinishes() {
        print(page, HTML, "Star chart");
        finishLoad();
        print(page, HTML, "Star chart");
        assertTrue(reply(page).contains("PRINT_BUSY"));

        ShadowPrintService.document.onFinish();
        print(page, HTML, "Star chart");
        finishLoad();
        assertTrue(reply(page).contains("\"presented\":true"));
    }

    @Test
    public void aLoadThatNeverFinishesFailsAfterFifteenSeconds() {
        print(page, HTML, "Star chart");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(reply(page).contains("PRINT_LOAD_FAILED"));
        assertTrue(shadowOf(ShadowOffscreenWebView.last).wasDestroyCalled());
    }

    @Test
    public void onlyAMainFrameLoadErrorFailsThePrint() {
        print(page, HTML, "Star chart");
        WebView view = ShadowOffscreenWebView.last;
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), null);
        PrintExample.idle();
        assertNull(reply(page));

        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), null);
        PrintExample.idle();
        assertTrue(reply(page).contains("PRINT_LOAD_FAILED"));
    }

    @Test
    public void printNeedsAnActiveWindow() {
        app.get().finish();
        print(page, HTML, "Star chart");
        assertTrue(reply(page).contains("PRINT_UNAVAILABLE"));
    }

    @Test
    public void jobNameIsOneReadableLineOfAtMostEightyCharacters() {
        assertEquals("Star chart", presentedJobName("\tStar\nchart \u0007"));
        assertEquals("Little Keepsakes chart", presentedJobName(" \n "));
        assertEquals("x".repeat(80), presentedJobName("x".repeat(100)));
    }

    private String presentedJobName(String jobName) {
        print(page, HTML, jobName);
        finishLoad();
        ShadowPrintService.document.onFinish();
        return ShadowPrintService.jobName;
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> mainFrame);
    }
}
