package app.spark.ui;

import com.melnono.spark.SparkLauncherActivity;

/** Runs one of the launcher's actions. */
public final class ActionRunnable implements Runnable {
    public final SparkLauncherActivity activity;
    /**
     * Fixed at construction, so an instance runs the same action every time it is posted.
     */
    public final int which;

    /**
     * @param which 0 = loadStartUrl, any other value = scheduleRefresh
     */
    public ActionRunnable(SparkLauncherActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override public final void run() {
        switch (which) {
            case 0: activity.loadStartUrl(); break;
            default: activity.scheduleRefresh(); break;
        }
    }
}
