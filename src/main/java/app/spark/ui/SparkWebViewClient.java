/*
 * WebViewClient for the main WebView and its popups. After each page from the app's origin
 * finishes, it injects a script that catches blob: and data: downloads and keeps the system bars
 * in sync, then schedules a refresh and fires 'spark-native-ready'. It logs failures only for
 * main-frame loads and the same-origin client-ID endpoint. It answers Safe Browsing hits by going
 * back, with a toast. It passes main-frame navigation, along with the popup flag and dialog, to
 * the activity's shouldOverrideNavigation.
 */
package app.spark.ui;

import android.app.Dialog;
import android.util.Log;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;

public final class SparkWebViewClient extends WebViewClient {
    public final SparkLauncherActivity activity;
    public final boolean isPopup;
    public final Dialog dialog;

    public SparkWebViewClient(final SparkLauncherActivity activity,
            final boolean isPopup, final Dialog dialog) {
        this.activity = activity;
        this.isPopup = isPopup;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        final var pageUri = android.net.Uri.parse(url);
        Log.i("SparkLauncher", "Page finished: " + SparkLauncherActivity.originOf(pageUri));
        final var activity = this.activity;
        // Pages from other origins get no injected script, no refresh and no ready event.
        if (!activity.isSameOrigin(pageUri)) return;
        // The __sparkSaveDownload guard makes a second injection into the same document do
        // nothing. A download is sent as start, then base64 appends of 192 KiB slices, then
        // finish, and any error sends a fail with no id. For example, a 500 KiB blob gives appends
        // at offsets 0, 196608 and 393216, the last holding 118784 bytes. The pending flag
        // collapses bursts of DOM, resize, scroll and click events into one sync message per
        // animation frame. Both real clicks and programmatic click() calls on download anchors
        // with blob: or data: hrefs are diverted to save, and other links behave normally.
        view.evaluateJavascript("(() => {\n  if (window.__sparkSaveDownload) return;\n  const save = async (url, filename, mime) => {\n    try {\n      const blob = await fetch(url).then(response => response.blob());\n      const id = `${Date.now()}-${Math.random()}`;\n      SparkDownloads.postMessage(JSON.stringify({\n        action: 'start', id, filename: filename || 'download',\n        mimeType: mime || blob.type || 'application/octet-stream'\n      }));\n      const chunkSize = 192 * 1024;\n      for (let offset = 0; offset < blob.size; offset += chunkSize) {\n        const bytes = new Uint8Array(await blob.slice(offset, offset + chunkSize).arrayBuffer());\n        let binary = '';\n        for (let i = 0; i < bytes.length; i++) binary += String.fromCharCode(bytes[i]);\n        SparkDownloads.postMessage(JSON.stringify({ action: 'append', id, chunk: btoa(binary) }));\n      }\n      SparkDownloads.postMessage(JSON.stringify({ action: 'finish', id }));\n    } catch (_) {\n      SparkDownloads.postMessage(JSON.stringify({ action: 'fail' }));\n    }\n  };\n  window.__sparkSaveDownload = save;\n  let systemBarSyncPending = false;\n  const syncSystemBars = () => {\n    if (systemBarSyncPending) return;\n    systemBarSyncPending = true;\n    requestAnimationFrame(() => {\n      systemBarSyncPending = false;\n      SparkNative.postMessage(JSON.stringify({ action: 'sync-system-bars' }));\n    });\n  };\n  syncSystemBars();\n  new MutationObserver(syncSystemBars).observe(document.documentElement, {\n    attributes: true, childList: true, subtree: true,\n    attributeFilter: ['class', 'style', 'content']\n  });\n  addEventListener('resize', syncSystemBars);\n  addEventListener('popstate', syncSystemBars);\n  addEventListener('scroll', syncSystemBars, { passive: true });\n  document.addEventListener('click', syncSystemBars, true);\n  const originalClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function() {\n    if (this.download && /^(blob:|data:)/i.test(this.href)) {\n      save(this.href, this.download, this.type);\n      return;\n    }\n    originalClick.call(this);\n  };\n  document.addEventListener('click', event => {\n    const anchor = event.target instanceof Element ? event.target.closest('a[download]') : null;\n    if (anchor && /^(blob:|data:)/i.test(anchor.href)) {\n      event.preventDefault();\n      save(anchor.href, anchor.download, anchor.type);\n    }\n  }, true);\n})();\n",
                null);
        activity.scheduleRefresh();
        // Fired after the script is installed, so listeners on the page can already call
        // window.__sparkSaveDownload.
        view.evaluateJavascript(
                "window.dispatchEvent(new Event('spark-native-ready'))", null);
    }

    @Override
    public void onReceivedError(final WebView ignored, final WebResourceRequest request,
                final WebResourceError error) {
        // Subresource failures are not logged, except for the client-ID endpoint on the app's
        // origin; the unbraced if guards the Log call below.
        if (request.isForMainFrame() || (activity.isSameOrigin(request.getUrl()) &&
                "/api/auth/google/client-id".equals(request.getUrl().getPath())))
        Log.e("SparkLauncher", "Web request failed for " +
                SparkLauncherActivity.originOf(request.getUrl()) + ": " +
                error.getErrorCode() + " " + error.getDescription());
    }

    @Override
    public void onReceivedHttpError(final WebView ignored, final WebResourceRequest request,
                final android.webkit.WebResourceResponse response) {
        // Uses the same filter as onReceivedError but logs the HTTP status at warning level.
        if (request.isForMainFrame() || (activity.isSameOrigin(request.getUrl()) &&
                "/api/auth/google/client-id".equals(request.getUrl().getPath())))
        Log.w("SparkLauncher", "Web request returned HTTP " + response.getStatusCode() +
                " for " + SparkLauncherActivity.originOf(request.getUrl()));
    }

    @Override
    public void onSafeBrowsingHit(final WebView view, final WebResourceRequest request,
                                  final int threatType, final SafeBrowsingResponse response) {
        SafeBrowsingHelper.goBackToSafety(response);
        // The toast explains why the page went back, since backToSafety gives no other sign to the
        // user.
        android.widget.Toast.makeText(this.activity, R.string.safe_browsing_blocked,
                android.widget.Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Subframe navigations always load in place; only main-frame ones may be taken over.
        if (!request.isForMainFrame()) return false;
        return SparkLauncherActivity.shouldOverrideNavigation(this.activity,
                request.getUrl(), this.isPopup, this.dialog);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // This overload gets no frame information, so every URL it receives is passed to the
        // activity.
        return SparkLauncherActivity.shouldOverrideNavigation(this.activity,
                android.net.Uri.parse(url),
            this.isPopup, this.dialog);
    }
}
