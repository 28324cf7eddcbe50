package com.tellerio.studio;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the WebView engine's side of the offscreen print view: it remembers the last
 * view that was handed HTML, so that a test can play the engine and finish its load, and gives the
 * print document adapter that Robolectric's WebView lacks.
 */
@Implements(WebView.class)
public class ShadowOffscreenWebView extends ShadowWebView {
    static WebView last;
    @RealObject private WebView real;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Only views handed HTML through this method are recorded, so last is the most recent one.
        last = real;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Its layout and write steps never call back, so a print never progresses; tests end it
        // through onFinish.
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
                LayoutResultCallback callback, Bundle extras) {}

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                WriteResultCallback callback) {}
        };
    }
}
