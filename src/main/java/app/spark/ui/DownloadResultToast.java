/*
 * Shows a long toast on the manager's activity that says whether a download was saved or failed;
 * the save task posts it to the UI thread after copying.
 */
package app.spark.ui;

import android.widget.Toast;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;

public final class DownloadResultToast implements Runnable {

    public final DownloadManager2 download;
    public final boolean success;

    public DownloadResultToast(final DownloadManager2 download, final boolean success) {
        this.download = download;
        this.success = success;
    }

    @Override
    public void run() {
        // download.activity must hold the activity, which holds only for a manager built with the
        // activity constructor.
        Toast.makeText((SparkLauncherActivity) download.activity,
                success ? R.string.download_saved : R.string.download_failed, Toast.LENGTH_LONG)
                .show();
    }
}
