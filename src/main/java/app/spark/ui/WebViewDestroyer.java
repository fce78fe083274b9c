/*
 * Destroys its WebView when the owning dialog is dismissed, so a popup's WebView goes away
 * together with its dialog.
 */
package app.spark.ui;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class WebViewDestroyer implements DialogInterface.OnDismissListener {
    public final WebView view;

    public WebViewDestroyer(final android.webkit.WebView view) {
        this.view = view;
    }

    @Override
    public void onDismiss(final DialogInterface ignored) {
        view.destroy();
    }
}
