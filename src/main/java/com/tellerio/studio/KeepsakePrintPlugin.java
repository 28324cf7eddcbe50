/*
 * Lets the web layer print an HTML string: `print` checks and trims its inputs, then on the main
 * thread opens one PrintSession at a time, tracked in `active`. The session loads the HTML into an
 * offscreen WebView with scripts, storage, file and content access, and network loads turned off.
 * When the page finishes, it passes the WebView's print adapter to Android's print system. The
 * call resolves once the preview opens, or rejects on a load error, a 15-second timeout or window
 * shutdown. `release` clears `active` and destroys the WebView at most once per session.
 */
package com.tellerio.studio;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;

@CapacitorPlugin(name = "KeepsakePrint")
public class KeepsakePrintPlugin extends Plugin {
    /**
     * Limit counted in UTF-16 chars by String.length; blank or longer input is rejected before any
     * WebView exists.
     */
    private static final int MAX_HTML_LENGTH = 8000000;

    /**
     * WebView work, the timeout and every read or write of `active` are posted here, so they all
     * run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null when idle; set only in the posted print task and cleared only by release, so a second
     * call gets PRINT_BUSY until the first session ends.
     */
    private PrintSession active;

    @PluginMethod
    public void print(PluginCall call) {
        String html = call.getString("html");
        if (html == null || html.trim().isEmpty() || html.length() > MAX_HTML_LENGTH) {
            call.reject("The print document is missing or too large.", "PRINT_INVALID_DOCUMENT");
            return;
        }

        String rawJobName = call.getString("jobName", "Little Keepsakes chart");
        // Control characters such as tab or newline become spaces before trimming, so "
        // Chart\nOne " becomes "Chart One".
        String normalizedJobName = rawJobName.replaceAll("[\\p{Cntrl}]", " ").trim();
        // A name that is empty after cleanup falls back to the default; otherwise it is cut to 80
        // chars, so a 100-char name keeps its first 80.
        String jobName = normalizedJobName.isEmpty()
            ? "Little Keepsakes chart"
            : normalizedJobName.substring(0, Math.min(normalizedJobName.length(), 80));
        main.post(() -> {
            // The WebView and PrintManager both need a live activity, so this is checked on the
            // main thread right before use.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                call.reject("Printing needs an active app window.", "PRINT_UNAVAILABLE");
                return;
            }
            if (active != null) {
                call.reject("Finish or cancel the current print preview first.", "PRINT_BUSY");
                return;
            }

            PrintSession session = new PrintSession(call, jobName);
            active = session;
            session.load(html);
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (active != null) {
            active.fail("The app window closed before printing finished.", "PRINT_CANCELLED");
        }
        super.handleOnDestroy();
    }

    private final class PrintSession {
        private final String jobName;
        /**
         * Posted when loading starts and removed in present and release, so it only fires if the
         * page never finished.
         */
        private final Runnable timeout = () -> fail("The print document did not finish loading.", "PRINT_LOAD_FAILED");
        private WebView view;
        /**
         * Set to null once settled, so the call is resolved or rejected at most once even when
         * several failure paths run.
         */
        private PluginCall pendingCall;
        /**
         * Guards present against onPageFinished firing again for the same page.
         */
        private boolean started;
        private boolean released;

        PrintSession(PluginCall call, String jobName) {
            this.pendingCall = call;
            this.jobName = jobName;
        }

        void load(String html) {
            try {
                view = new WebView(getActivity());
                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(false);
                settings.setDomStorageEnabled(false);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setBlockNetworkLoads(true);
                settings.setBlockNetworkImage(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        // Returning true cancels every navigation, so the WebView keeps showing
                        // only the supplied HTML.
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        return true;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                        // Each intercepted resource request gets an empty body, so images, styles
                        // and fonts the HTML refers to never load.
                        return new WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                    }

                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        // Subresource errors are ignored; only a main-frame error ends the
                        // session.
                        if (request.isForMainFrame()) fail("The print document could not be loaded.", "PRINT_LOAD_FAILED");
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        if (!released && !started) present();
                    }
                });

                main.postDelayed(timeout, 15000);
                // With a null base URL, the HTML has no origin to resolve relative links against.
                view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (RuntimeException exception) {
                fail("Android could not prepare the print preview.", "PRINT_UNAVAILABLE");
            }
        }

        void present() {
            // Set before anything can fail, so a repeated onPageFinished cannot start a second
            // print job.
            started = true;
            main.removeCallbacks(timeout);
            try {
                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (manager == null) {
                    fail("Android printing is not available on this device.", "PRINT_UNAVAILABLE");
                    return;
                }

                final PrintDocumentAdapter document = view.createPrintDocumentAdapter(jobName);
                // Delegates to the WebView adapter and releases the session once printing ends.
                PrintDocumentAdapter retainedDocument = new PrintDocumentAdapter() {
                    @Override
                    public void onStart() {
                        document.onStart();
                    }

                    @Override
                    public void onLayout(
                        PrintAttributes oldAttributes,
                        PrintAttributes newAttributes,
                        CancellationSignal cancellation,
                        LayoutResultCallback callback,
                        Bundle extras) {
                        document.onLayout(oldAttributes, newAttributes, cancellation, callback, extras);
                    }

                    @Override
                    public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellation,
                        WriteResultCallback callback) {
                        document.onWrite(pages, destination, cancellation, callback);
                    }

                    @Override
                    public void onFinish() {
                        // The print system calls onFinish when the job completes or is cancelled;
                        // the finally block destroys the WebView and frees `active` even if the
                        // delegate throws.
                        try {
                            document.onFinish();
                        } finally {
                            release();
                        }
                    }
                };

                // Margins are in thousandths of an inch, so 472 is about 12 mm on each side.
                PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(new PrintAttributes.Margins(472, 472, 472, 472))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build();

                manager.print(jobName, retainedDocument, attributes);
                // The promise settles when the dialog appears, not after printing; the session
                // stays active until onFinish.
                if (pendingCall != null) {
                    JSObject result = new JSObject();
                    result.put("presented", true);
                    pendingCall.resolve(result);
                    pendingCall = null;
                }
            } catch (RuntimeException exception) {
                fail("Android could not open the print preview.", "PRINT_UNAVAILABLE");
            }
        }

        /**
         * After the call is resolved, pendingCall is null, so a later failure only releases
         * resources and reports nothing.
         */
        void fail(String message, String code) {
            if (pendingCall != null) {
                pendingCall.reject(message, code);
                pendingCall = null;
            }
            release();
        }

        void release() {
            // Makes release idempotent, since both fail and onFinish may call it.
            if (released) return;
            released = true;
            main.removeCallbacks(timeout);
            // Compared with this session, so releasing never clears a different session.
            if (active == this) active = null;
            if (view != null) {
                // Loading is stopped before destroy so no further client callbacks reach this
                // session.
                view.stopLoading();
                view.destroy();
                view = null;
            }
        }
    }
}
