/*
 * Receives a PixelCopy result for a bitmap and forwards the colour at its top-left pixel to the
 * launcher, as either the status-bar colour or the background colour.
 */
package app.spark.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.melnono.spark.SparkLauncherActivity;

/** Passes the colour of the first copied pixel on to the launcher. */
public final class PixelSampler implements PixelCopy.OnPixelCopyFinishedListener {
    public final SparkLauncherActivity activity;
    public final boolean statusBar;
    public final Bitmap bitmap;

    public PixelSampler(SparkLauncherActivity activity, boolean statusBar, Bitmap bitmap) {
        this.activity = activity; this.statusBar = statusBar; this.bitmap = bitmap;
    }

    @Override public final void onPixelCopyFinished(int result) {
        activity.getClass();
        // A failed copy leaves both colours unchanged.
        if (result == PixelCopy.SUCCESS) {
            if (statusBar) activity.applyStatusBarColor(bitmap.getPixel(0, 0));
            else activity.applyBackgroundColor(bitmap.getPixel(0, 0));
        }
        // Recycled on success and on failure, so the bitmap cannot be used after this callback.
        bitmap.recycle();
    }
}
