package app.spark.ui;

/** One build offered by the update manifest, as AppUpdater.fetchManifest checked it. */
public final class UpdateManifest {
    public final String versionName;
    public final int versionCode;
    /** Builds below this version code must update; the prompt is then mandatory. */
    public final int minimumVersionCode;
    public final String downloadUrl;
    /** Lowercase hex SHA-256 of the APK. */
    public final String sha256;
    /** The APK's size in bytes. */
    public final long size;

    public UpdateManifest(String versionName, int versionCode, int minimumVersionCode, String downloadUrl,
            String sha256, long size) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minimumVersionCode = minimumVersionCode;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.size = size;
    }
}
