package app.spark.ui;

/** A button action of the update dialog. */
public final class UpdateAction implements Runnable {
    public final AppUpdater updater;
    /**
     * 3 = retry the install of the pending APK (the only kind the launcher makes).
     */
    public final int kind;

    public UpdateAction(AppUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }

    /**
     * promptInstall opens the install-permission screen again while that permission is missing,
     * and the installer once it is granted.
     */
    @Override public final void run() {
        updater.promptInstall(updater.pendingApk);
    }
}
