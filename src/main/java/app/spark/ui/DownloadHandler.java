package app.spark.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;

import org.json.JSONObject;

/** Hands WebView downloads to the page's save bridge or to Android's DownloadManager. */
public final class DownloadHandler implements DownloadListener {
    public final SparkLauncherActivity activity;
    public final WebView webView;

    public DownloadHandler(SparkLauncherActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url,
                                String userAgent,
                                String contentDisposition,
                                String mimeType,
                                long contentLength) {
        // Fails with NullPointerException right away if activity is null.
        activity.getClass();

        Uri downloadUri = Uri.parse(url);
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // Blob and data URLs only exist inside the WebView, so the page's
        // JavaScript download bridge saves them.
        if ("blob".equalsIgnoreCase(downloadUri.getScheme())
                || "data".equalsIgnoreCase(downloadUri.getScheme())) {
            // Only a null type is replaced on this path. A malformed type is passed to the bridge
            // unchanged.
            String downloadMime = mimeType == null ? "application/octet-stream" : mimeType;
            // JSONObject.quote makes each value a valid JavaScript string literal. If the page
            // defines no bridge, the script does nothing and no error is shown.
            String script = "window.__sparkSaveDownload&&window.__sparkSaveDownload("
                    + JSONObject.quote(url) + ","
                    + JSONObject.quote(fileName) + ","
                    + JSONObject.quote(downloadMime) + ")";
            webView.evaluateJavascript(script, null);
            return;
        }

        // Downloads from other origins are handed to openExternal and never fetched with this
        // WebView's cookies.
        if (!activity.isSameOrigin(downloadUri)) {
            activity.openExternal(downloadUri);
            return;
        }

        try {
            String resolvedMime = mimeType;
            // Fall back to a generic type when the MIME value is missing or malformed.
            if (resolvedMime == null || !resolvedMime.matches("[\\w.+-]+/[\\w.+-]+")) {
                resolvedMime = "application/octet-stream";
            }
            DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                    .setTitle(fileName)
                    .setMimeType(resolvedMime)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Android 10 the public Downloads folder needs no storage permission; older
            // versions keep the download manager's own location.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }

            // Authenticated downloads need the same session cookie as
            // WebView requests.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);

            DownloadManager manager =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("DownloadManager unavailable");
            manager.enqueue(request);
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Log.w("SparkLauncher", "Could not start download", error);
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }
}
