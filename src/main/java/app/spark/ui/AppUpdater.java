/*
 * Checks a JSON manifest over HTTPS for a newer build, offers it in a dialog, downloads and
 * verifies the APK, and hands it to the system package installer. startUpdateCheck runs
 * fetchManifest on the single-thread executor and posts showPrompt to the main thread. The
 * dialog's positive button calls startDownload, which runs downloadApk on the same executor and
 * posts promptInstall with the verified file. View updates from background work are posted through
 * mainHandler. A download is accepted only when its byte count, SHA-256, archive package name and
 * version code all match the manifest.
 */
package app.spark.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
    private static final String LATEST_MANIFEST_URL = "https://updates.example/app/latest.json";
    private static final String PACKAGE_NAME = "com.melnono.dzpayprospark";
    private static final String TAG = "AppUpdater";
    private static final String USER_AGENT = "Launcher/0.0.7";

    /**
     * Main-thread handler through which background results and download progress reach the dialog
     * views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SparkLauncherActivity activity;
    /**
     * One worker thread, so the manifest check and any download run one after another rather than
     * in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public AlertDialog dialog;
    public Button actionButton;
    public ProgressBar progressBar;
    public TextView statusText;
    /**
     * Manifest the dialog was built for; startDownload reads it and does nothing while it is null.
     */
    public UpdateManifest pendingUpdate;
    /**
     * Last verified APK, kept so retry buttons can reopen the installer with the same file.
     */
    public File pendingApk;
    /**
     * True when this build's version code is below the manifest minimum; the dialog then cannot be
     * cancelled or dismissed.
     */
    public boolean mandatory;
    public boolean updateRequested;
    /**
     * Once set, showPrompt and promptInstall return without touching the activity.
     */
    public boolean released;
    public boolean installPermissionMissing;
    /**
     * While false, showPrompt stores the manifest in availableUpdate instead of building a dialog.
     */
    public boolean dialogReady;
    public UpdateManifest availableUpdate;

    public AppUpdater(SparkLauncherActivity activity) {
        this.activity = activity;
    }

    public final void startUpdateCheck() {
        // The flag is never cleared in this class, so a failed check is not retried by later calls
        // on the same instance.
        if (updateRequested) return;
        updateRequested = true;
        executor.execute(() -> {
            try {
                UpdateManifest update = fetchManifest();
                // 7 is the version code of this build.
                if (update.versionCode > 7) mainHandler.post(() -> showPrompt(update));
            } catch (Exception error) {
                // Any failure, whether network, HTTP status or manifest validation, is only
                // logged, and the user sees no dialog.
                Log.w(TAG, "Update check failed", error);
            }
        });
    }

    /**
     * Streams source into target and then deletes source; a failed delete is only logged and does
     * not fail the copy.
     */
    public static void copyFile(File source, File target) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // Forces the bytes to disk before the source is removed, so a crash cannot leave only
            // a truncated target.
            output.getFD().sync();
        }
        if (!source.delete()) Log.w(TAG, "Could not delete temporary APK");
    }

    public final boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to check, so installing is treated
        // as allowed.
        return Build.VERSION.SDK_INT < 26
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Fetches the manifest and throws unless every field passes the checks below, so callers only
     * see consistent values.
     */
    public static UpdateManifest fetchManifest() throws IOException, JSONException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(normalizeUrl(LATEST_MANIFEST_URL)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            checkResponse(connection, "Update manifest");
            JSONObject json = new JSONObject(
                    new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8));
            // Only schema 1 is understood; any other number fails the whole check.
            if (json.getInt("schema") != 1) throw new JSONException("Unsupported update schema");
            if (!PACKAGE_NAME.equals(json.getString("package")))
                throw new JSONException("Manifest package does not match this app");
            long versionCode = json.getLong("version_code");
            long minimumVersionCode = json.getLong("min_version_code");
            long size = json.getLong("size");
            // Rejecting codes above Integer.MAX_VALUE keeps the int casts below lossless, and the
            // minimum may not exceed the offered version, so version 9 with minimum 10 fails.
            if (versionCode <= 0L || versionCode > Integer.MAX_VALUE
                    || minimumVersionCode <= 0L || minimumVersionCode > versionCode)
                throw new JSONException("Invalid update version codes");
            // Caps the declared size at 500 MiB (524,288,000 bytes); downloadApk enforces the same
            // ceiling while streaming.
            if (size <= 0L || size > 500L * 1024L * 1024L)
                throw new JSONException("Invalid APK size");

            String downloadUrl = normalizeUrl(json.getString("url"));
            // Lowercased so it compares directly with toHex output.
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            if (!sha256.matches("[0-9a-f]{64}")) throw new JSONException("Invalid APK sha256");
            return new UpdateManifest(
                    json.getString("version_name"),
                    (int) versionCode,
                    (int) minimumVersionCode,
                    downloadUrl,
                    sha256,
                    size);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a cached or freshly downloaded APK under cacheDir/updates that matches the
     * manifest's size, hash, package and version code, or throws.
     */
    public final File downloadApk(UpdateManifest update) throws IOException, NoSuchAlgorithmException {
        File updatesDirectory = new File(activity.getCacheDir(), "updates");
        if (!updatesDirectory.exists() && !updatesDirectory.mkdirs())
            throw new IOException("Could not create update cache");
        File apkFile = new File(updatesDirectory, "update-" + update.versionCode + ".apk");
        // A file of the right length is hashed in full; a hash mismatch falls through to a fresh
        // download that replaces it.
        if (apkFile.isFile() && apkFile.length() == update.size) {
            // Reuse an earlier download when its hash still matches the manifest.
            MessageDigest cachedDigest = MessageDigest.getInstance("SHA-256");
            byte[] cachedBuffer = new byte[64 * 1024];
            try (InputStream input = new FileInputStream(apkFile)) {
                int read;
                while ((read = input.read(cachedBuffer)) != -1) cachedDigest.update(cachedBuffer, 0, read);
            }
            if (update.sha256.equals(toHex(cachedDigest.digest()))) {
                // A matching hash is still followed by the identity check, which throws rather
                // than downloading again if it fails.
                verifyApkIdentity(apkFile, update.versionCode);
                return apkFile;
            }
        }
        // Data goes to a .part file first, so the final name only ever holds a fully verified APK.
        File partialFile = new File(updatesDirectory, apkFile.getName() + ".part");
        if (partialFile.exists() && !partialFile.delete())
            throw new IOException("Could not clear incomplete update");

        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(normalizeUrl(update.downloadUrl)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        // Asks for an unencoded body so the bytes counted and hashed are the APK bytes themselves.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            checkResponse(connection, "APK download");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            int lastProgress = -1;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partialFile)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Lets an interrupt on the executor thread stop a download between reads.
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("Interrupted");
                    copied += read;
                    // Fails as soon as the stream passes the declared size, so an oversized
                    // response never fills the cache.
                    if (copied > update.size || copied > 500L * 1024L * 1024L)
                        throw new IOException("APK is larger than declared");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Integer percent: with size 1,000 and 250 bytes copied this is 25, and a post
                    // happens only when the value changes, so at most 101 posts reach the main
                    // thread.
                    int progress = (int) (copied * 100L / update.size);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        // progress is a fresh local on each pass, so the lambda captures that
                        // pass's value, and the view is only touched on the main thread.
                        mainHandler.post(() -> {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                                progressBar.setIndeterminate(false);
                            }
                        });
                    }
                }
                output.getFD().sync();
            }
            // Catches a stream that ends early, which the loop itself cannot detect.
            if (copied != update.size) throw new IOException("APK size does not match manifest");
            if (!update.sha256.equals(toHex(digest.digest())))
                throw new IOException("APK sha256 does not match manifest");

            // The package name and version code inside the archive must match as well, not only
            // the hash.
            verifyApkIdentity(partialFile, update.versionCode);
            if (apkFile.exists() && !apkFile.delete())
                throw new IOException("Could not replace update");
            // When renameTo fails, copyFile writes the data to the final name and deletes the
            // .part file.
            if (!partialFile.renameTo(apkFile)) {
                // Fall back to copying when the rename fails.
                copyFile(partialFile, apkFile);
            }
            return apkFile;
        } finally {
            connection.disconnect();
            // Removes a leftover .part after any failure; after a successful rename it no longer
            // exists.
            if (partialFile.exists() && !partialFile.equals(apkFile)) partialFile.delete();
        }
    }

    public final int dpToPx(int value) {
        // Rounds to the nearest pixel, so 24 dp at density 2.625 gives 63.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the system installer for a verified APK, first sending the user to the
     * install-permission settings screen when the app may not install packages.
     */
    public final void promptInstall(File apkFile) {
        if (released || activity.isFinishing() || activity.isDestroyed()) return;
        pendingApk = apkFile;
        if (!canInstallPackages()) {
            installPermissionMissing = true;
            if (statusText != null) statusText.setText(R.string.update_permission_required_detail);
            try {
                // Returns right after launching settings without waiting for a result; the file
                // stays in pendingApk.
                activity.startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + PACKAGE_NAME)),
                        4714);
            } catch (ActivityNotFoundException error) {
                Log.w(TAG, "Install permission settings unavailable", error);
                installPermissionMissing = true;
                if (statusText != null) statusText.setText(R.string.update_permission_required);
                // Without a settings screen the button becomes a retry that reruns promptInstall
                // with the pending file.
                showAction(R.string.update_open, () -> promptInstall(pendingApk));
            }
            return;
        }
        installPermissionMissing = false;

        if (statusText != null) statusText.setText(R.string.update_ready_detail);
        if (actionButton != null) {
            actionButton.setText(R.string.update_installing);
            actionButton.setEnabled(true);
            // Tapping again reopens the installer with the same file, for example after the user
            // backs out of it.
            actionButton.setOnClickListener(v -> promptInstall(apkFile));
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider; a mismatch throws IllegalArgumentException, caught below.
            Uri apkUri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", apkFile);
            // The read grant lets the installer open the content URI without file access of its
            // own.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | IllegalArgumentException error) {
            Log.w(TAG, "Could not open package installer", error);
            if (statusText != null) statusText.setText(R.string.update_download_error);
            showAction(R.string.update_installing, () -> promptInstall(pendingApk));
        }
    }

    /**
     * Turns the action button into a retry with the given label; for optional updates it also
     * restores cancelling and the Later button that startDownload hid.
     */
    public final void showAction(int label, Runnable action) {
        // Does nothing before the dialog has been shown, since the button is only captured on
        // show.
        if (dialog == null || actionButton == null) return;
        actionButton.setText(label);
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(v -> action.run());
        if (!mandatory) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and shows the update dialog on the main thread; a manifest minimum of 8 makes it
     * mandatory, with no Later button and no cancelling by back press or outside touch.
     */
    public final void showPrompt(UpdateManifest update) {
        if (released || activity.isFinishing() || activity.isDestroyed()) return;
        if (!dialogReady) {
            // Hold the update until the dialog may be shown.
            availableUpdate = update;
            return;
        }
        pendingUpdate = update;
        // 7 is the version code of this build.
        mandatory = 7 < update.minimumVersionCode;
        int section = dpToPx(24);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(section, dpToPx(8), section, 0);

        statusText = new TextView(activity);
        statusText.setText(mandatory
                ? activity.getString(R.string.update_required_detail, update.versionName)
                : activity.getString(R.string.update_available_detail, update.versionName));
        statusText.setTextSize(16);
        statusText.setLineSpacing(0f, 1.15f);
        content.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(10));
        progressParams.topMargin = dpToPx(20);
        content.addView(progressBar, progressParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setView(content)
                .setPositiveButton(R.string.update_now, null);
        if (!mandatory) builder.setNegativeButton(R.string.update_later, null);
        dialog = builder.create();
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(!mandatory);
        // The dialog's buttons exist only once it is shown, so the button is fetched and wired
        // here.
        dialog.setOnShowListener(ignored -> {
            actionButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (actionButton != null) actionButton.setOnClickListener(v -> startDownload());
        });
        dialog.show();
    }

    /**
     * Locks the dialog against cancelling, switches it to progress mode and runs downloadApk on
     * the executor; it needs showPrompt to have run and the dialog to have been shown.
     */
    public final void startDownload() {
        UpdateManifest update = pendingUpdate;
        if (update == null || dialog == null || actionButton == null
                || progressBar == null || statusText == null) return;
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null) cancel.setVisibility(View.GONE);
        actionButton.setEnabled(false);
        actionButton.setText(R.string.update_downloading);
        statusText.setText(R.string.update_download_detail);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        executor.execute(() -> {
            try {
                File apkFile = downloadApk(update);
                // Success and failure are both posted, so the views only change on the main
                // thread.
                mainHandler.post(() -> promptInstall(apkFile));
            } catch (Exception error) {
                Log.w(TAG, "Update download failed", error);
                mainHandler.post(() -> {
                    if (statusText != null) statusText.setText(R.string.update_download_error);
                    // The retry button calls startDownload again, which queues a new download on
                    // the executor.
                    showAction(R.string.update_open, this::startDownload);
                });
            }
        });
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Masking with 0xff turns a signed byte such as -1 into 255, printed as "ff", so every
        // byte gives exactly two lowercase digits.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    public static String normalizeUrl(String value) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        if (!trimmed.contains("://")) trimmed = "https://" + trimmed;
        Uri uri = Uri.parse(trimmed);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) || uri.getHost() == null) {
            throw new IOException("Update URL must use HTTPS");
        }
        return trimmed;
    }

    /**
     * Reads the whole stream into memory and closes it, failing once more than 64 KiB (65,536
     * bytes) arrive.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > 64 * 1024) throw new IOException("Response is too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Rejects status codes outside 200 to 299, then checks the protocol of the connection's final
     * URL after any redirects it followed.
     */
    public static void checkResponse(HttpsURLConnection connection, String label) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException(label + " returned HTTP " + code);
        if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
            throw new IOException(label + " redirected away from HTTPS");
        }
    }

    /**
     * Reads the archive's manifest through PackageManager and throws unless it parses and its
     * package name and version code match.
     */
    public final void verifyApkIdentity(File apkFile, int expectedVersionCode) throws IOException {
        PackageInfo info = activity.getPackageManager()
                .getPackageArchiveInfo(apkFile.getPath(), 0);
        if (info == null || !PACKAGE_NAME.equals(info.packageName)
                || info.versionCode != expectedVersionCode) {
            throw new IOException("Downloaded APK identity does not match update manifest");
        }
    }
}
