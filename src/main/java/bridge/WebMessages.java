package bridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.spark.ui.HostListener;

import java.util.Set;

/**
 * The JavaScript object a page posts its messages to. Each message reaches the listener on the
 * main thread, and only while the page's current origin is one of the allowed ones.
 */
public final class WebMessages {
    public final WebView view;
    public final Set<String> allowedOrigins;
    public final HostListener listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebMessages(WebView view, Set<String> allowedOrigins, HostListener listener) {
        this.view = view;
        this.allowedOrigins = allowedOrigins;
        this.listener = listener;
    }

    /** Exposes the object to the page's script as window[name]. */
    public static void addListener(WebView view, String name, Set<String> allowedOrigins,
            HostListener listener) {
        view.addJavascriptInterface(new WebMessages(view, allowedOrigins, listener), name);
    }

    /** Called by the page's script on a background thread. */
    @JavascriptInterface
    public void postMessage(final String message) {
        mainHandler.post(() -> {
            // The origin is read from the WebView on the main thread, as scheme://authority.
            final String url = view.getUrl();
            final Uri page = url == null ? null : Uri.parse(url);
            if (page == null || !allowedOrigins.contains(page.getScheme() + "://" + page.getAuthority())) {
                Log.w("SparkLauncher", "Ignored bridge message from another origin");
                return;
            }
            listener.onPostMessage(message);
        });
    }
}
