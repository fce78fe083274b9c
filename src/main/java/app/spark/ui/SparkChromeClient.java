/*
 * WebChromeClient shared by the main WebView and its popups. It logs only tagged or error console
 * messages. It opens popups requested by a user gesture in full-screen dialogs, each holding a
 * WebView that is destroyed when the dialog is dismissed. File chooser requests go through the
 * activity's single filePathCallback and FILE_CHOOSER_REQUEST.
 */
package app.spark.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;

public final class SparkChromeClient extends WebChromeClient {

    public final SparkLauncherActivity activity;
    /**
     * When set, a window.close from the page dismisses this dialog instead of using the default
     * handling.
     */
    public final Dialog dialog;

    public SparkChromeClient(final SparkLauncherActivity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onCloseWindow(final WebView ignored) {
        // Dismissing runs the dialog's dismiss listener, such as the WebViewDestroyer set when the
        // popup was created.
        if (dialog != null) dialog.dismiss();
        else super.onCloseWindow(ignored);
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage message) {
        final var text = message.message();
        // Only messages starting with "[Spark]" or at ERROR level are logged; returning true marks
        // every message as handled, so the rest are dropped.
        if (text.startsWith("[Spark]") || message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            Log.w("SparkLauncher", "WebView console " + message.messageLevel() + ": " + text + " (" +
                    message.sourceId() + ":" + message.lineNumber() + ")");
        return true;
    }

    @Override
    public boolean onCreateWindow(
            WebView ignored, final boolean foreground, final boolean userGesture,
            final Message results) {
        // Only windows opened from a user gesture are created.
        if (!userGesture) return false;

        // This local dialog shadows the field, and createWebView receives it so the popup's own
        // client can dismiss it.
        final var dialog = new Dialog(this.activity,
                android.R.style.Theme_DeviceDefault_NoActionBar);
        final var popup = this.activity.createWebView(true, dialog);
        dialog.setContentView(popup);
        dialog.setOnDismissListener(new WebViewDestroyer(popup));
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        ((WebView.WebViewTransport) results.obj).setWebView(popup);
        results.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView ignored, final ValueCallback<android.net.Uri[]> callback,
            final FileChooserParams params) {
        final var activity = this.activity;
        // An earlier chooser that is still pending is answered with null first, so each callback
        // gets exactly one answer before it is replaced.
        if (activity.filePathCallback != null)
            activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        try {
            final Intent intent = params.createIntent();
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
            intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, SparkLauncherActivity.FILE_CHOOSER_REQUEST);
            return true;
        } catch (final android.content.ActivityNotFoundException e) {
            // When no picker exists, the callback is cleared and answered with null. Returning
            // true tells the WebView that the callback has been answered, so it is not answered
            // twice.
            activity.filePathCallback = null;
            callback.onReceiveValue(null);
            android.widget.Toast.makeText(activity, R.string.file_picker_unavailable,
                    android.widget.Toast.LENGTH_LONG).show();
            return true;
        }
    }
}
