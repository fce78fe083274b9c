/*
 * Robolectric tests of AppUpdater against a local HTTPS server that serves a JSON manifest and an
 * APK built when the class starts. Each test sets the static manifest, then watches the updater
 * fetch and check it, show a dialog, and download and verify the APK. It then opens the installer
 * through a content URI or asks for install permission with request code 4714. Server state lives
 * in static fields written by the test thread and the server thread, and reset() restores it
 * before each test.
 */
package app.spark.ui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.credentials.CredentialDispatcher;
import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.net.ssl.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdaterTest {
    /**
     * The package name written into both the built APK and the manifest. A manifest naming any
     * other package is rejected.
     */
    static final String PKG = "com.melnono.dzpayprospark";
    static HttpsServer server;
    static byte[] apk;
    static String sha;
    /**
     * Volatile because the server thread reads what the test thread last set. An empty string
     * makes the server answer 500.
     */
    static volatile String manifest;
    /**
     * Incremented on the server thread, while tests poll it to see that a download started.
     */
    static volatile int apkHits;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void serve() throws Exception {
        // Builds a minimal APK declaring versionCode 8 with aapt. The tool and framework resources
        // must exist at those paths, or the nonzero exit fails every test.
        Path dir = Files.createTempDirectory("apk"), out = dir.resolve("u.apk");
        Path xml = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + PKG + "\" android:versionCode=\"8\"/>");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", "" + xml, "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", "" + out).start().waitFor());
        apk = Files.readAllBytes(out);
        // Lowercase hex, while manifest() sends it uppercased, and the success tests expect that
        // to be accepted.
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        char[] pw = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(KeyStore.getInstance(new File("src/test/resources/update-server.jks"), pw), pw);
        // The JSSE provider is named explicitly, with Conscrypt switched off for the class, so the
        // server's TLS context uses the JDK stack.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Any path ending in .apk returns the APK bytes and counts a hit. Every other path returns
        // the current manifest, and an empty body becomes a 500.
        server.createContext("/", x -> {
            boolean isApk = x.getRequestURI().getPath().endsWith(".apk");
            byte[] body = isApk ? apk : manifest.getBytes();
            if (isApk) apkHits++;
            x.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @AfterClass public static void stop() {
        server.stop(0);
    }

    @Before public void reset() throws Exception {
        // The default is an optional update: minimum 7 is below version 8. Installs are denied
        // until a test allows them, and notification permission is granted.
        manifest = manifest(7);
        apkHits = 0;
        installs(false);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * A valid manifest for version 8, with at most one field replaced or added. For example,
     * manifest(7, "size", 0) overwrites size, because JSONObject.put replaces an existing key.
     */
    static String manifest(int min, Object... pair) throws Exception {
        JSONObject json = new JSONObject().put("schema", 1).put("package", PKG).put("version_code", 8)
                .put("min_version_code", min).put("version_name", "0.0.8").put("size", apk.length)
                .put("sha256", sha.toUpperCase()).put("url", "updates.example/app/u.apk");
        return (pair.length == 0 ? json : json.put((String) pair[0], pair[1])).toString();
    }

    static ActivityController<SparkLauncherActivity> launcher() {
        return Robolectric.buildActivity(SparkLauncherActivity.class);
    }

    /**
     * Polls up to 500 times, about ten seconds, running queued main-looper work between 20 ms
     * sleeps. It returns once the value is neither null nor false, so Boolean conditions work too.
     */
    static <T> T await(Supplier<T> value) throws Exception {
        T result;
        for (int i = 0; (result = value.get()) == null || result.equals(false); i++) {
            assertTrue(i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result;
    }

    static AppUpdater check(SparkLauncherActivity a) {
        AppUpdater u = new AppUpdater(a);
        // Marks the dialog as ready so the prompt does not wait for a resume, then starts the
        // check without the activity lifecycle.
        u.dialogReady = true;
        u.startUpdateCheck();
        return u;
    }

    void installs(boolean allowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Places the APK where a finished download would be, so tests using it need no download. The
     * mandatory test checks that apkHits stays 0.
     */
    File cachedApk() throws Exception {
        Path dir = Files.createDirectories(app.getCacheDir().toPath().resolve("updates"));
        return Files.write(dir.resolve("update-8.apk"), apk).toFile();
    }

    /**
     * The whole optional path: a cancelable dialog with a visible negative button, then an install
     * intent that grants read access to the provider URI holding the same bytes. A second click
     * opens the same URI again.
     */
    @Test public void updatesFromStartToInstaller() throws Exception {
        installs(true);
        SparkLauncherActivity a = launcher().setup().get();
        AppUpdater u = a.updater;
        await(() -> u.actionButton);
        assertTrue(shadowOf(u.dialog).isCancelable());
        assertEquals(View.VISIBLE, u.dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        u.actionButton.performClick();
        Intent install = await(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://" + PKG + ".fileprovider/updates/update-8.apk", install.getDataString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(apk, a.getContentResolver().openInputStream(install.getData()).readAllBytes());
        u.actionButton.performClick();
        assertEquals(install.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test public void rejectedManifestsShowNothing() throws Exception {
        SparkLauncherActivity a = launcher().get();
        // Each row breaks one field: a schema or package mismatch, a version that is not newer or
        // beyond int range, a minimum of 0 or above 8, a size of 0 or over 500 MiB, a non-hex
        // digest, a plain http URL, or an oversize body. The empty row serves a 500.
        Object[][] bad = {{"schema", 2}, {"package", "com.other"}, {"version_code", 7}, {"version_code", 1L << 31},
                {"min_version_code", 0}, {"min_version_code", 9}, {"size", 0}, {"size", (500L << 20) + 1},
                {"sha256", "g" + sha.substring(1)}, {"url", "http://updates.example/"}, {"pad", "x".repeat(70000)}, {}};
        for (Object[] change : bad) {
            manifest = change.length == 0 ? "" : manifest(7, change);
            AppUpdater u = check(a);
            // Waiting for the executor and then idling the main looper lets any posted dialog
            // appear before asserting that none did.
            u.executor.shutdown();
            assertTrue(u.executor.awaitTermination(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test public void badDownloadShowsRetryAndLeavesNoFile() throws Exception {
        SparkLauncherActivity a = launcher().setup().get();
        String error = a.getString(R.string.update_download_error);
        // A size off by one either way, a wrong digest, or a manifest version that disagrees with
        // the APK's 8 must each fail verification after download.
        for (Object[] bad : new Object[][] {{"size", apk.length + 1}, {"size", apk.length - 1},
                {"sha256", "0".repeat(64)}, {"version_code", 9}}) {
            manifest = manifest(7, bad);
            AppUpdater u = check(a);
            // Two rounds show that retry works more than once. Each round waits for a fresh APK
            // request and the error status, and the button returns to its open label.
            for (int attempt = 0; attempt < 2; attempt++) {
                int before = apkHits;
                await(() -> u.actionButton).performClick();
                await(() -> apkHits > before && error.equals("" + u.statusText.getText()));
                assertEquals(a.getString(R.string.update_open), "" + u.actionButton.getText());
            }
            // A failed download leaves the updates cache directory empty.
            assertArrayEquals(new String[0], new File(a.getCacheDir(), "updates").list());
        }
    }

    @Test public void mandatoryPromptWaitsForResumeAndAsksPermission() throws Exception {
        // A minimum equal to the version, 8, makes the update mandatory.
        manifest = manifest(8);
        cachedApk();
        // Created and started but not resumed: the check finishes, yet no dialog shows until
        // resume, and resume, pause, resume shows exactly one.
        var c = launcher().create().start();
        SparkLauncherActivity a = c.get();
        AppUpdater u = a.updater;
        await(() -> u.availableUpdate);
        assertNull(ShadowDialog.getLatestDialog());
        c.resume().pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        await(() -> u.actionButton);
        assertFalse(shadowOf(u.dialog).isCancelable());
        assertNotEquals(View.VISIBLE, u.dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        // Without install permission, the click opens the unknown-sources settings for this
        // package before any download happens.
        u.actionButton.performClick();
        var asked = await(() -> shadowOf(a).getNextStartedActivityForResult());
        assertEquals(4714, asked.requestCode);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", asked.intent.getAction());
        assertEquals("package:" + PKG, asked.intent.getDataString());
        assertEquals(0, apkHits);
        // Returning while still denied switches the button to the settings label, and clicking
        // asks again.
        a.onActivityResult(4714, 0, null);
        assertEquals(a.getString(R.string.update_open_settings), "" + u.actionButton.getText());
        u.actionButton.performClick();
        assertEquals(4714, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Once installs are allowed, the same result code leads straight to the installer.
        installs(true);
        a.onActivityResult(4714, 0, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void optionalUpdateInstallsOnceAllowed() throws Exception {
        cachedApk();
        SparkLauncherActivity a = launcher().setup().get();
        await(() -> a.updater.actionButton).performClick();
        assertEquals(4714, await(() -> shadowOf(a).getNextStartedActivityForResult()).requestCode);
        installs(true);
        a.onActivityResult(4714, 0, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * Kind 12 installs the given file. Kind 13 runs its action only while the updater is not
     * released, so the count stays 1. A released updater shows no prompt and starts nothing.
     */
    @Test public void dispatcherKindsActUntilReleased() throws Exception {
        installs(true);
        var c = launcher().setup();
        SparkLauncherActivity a = c.get();
        AppUpdater u = a.updater, released = new AppUpdater(a);
        Dialog dialog = await(() -> u.dialog);
        File file = cachedApk();
        new CredentialDispatcher(u, file, 12).run();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        int[] runs = {0};
        Runnable action = () -> runs[0]++;
        new CredentialDispatcher(u, action, 13).run();
        released.dialogReady = released.released = true;
        released.showPrompt(u.pendingUpdate);
        released.promptInstall(file);
        new CredentialDispatcher(released, action, 13).run();
        c.pause().stop().destroy();
        // Destroying the activity releases the updater, shuts its executor and dismisses its
        // dialog.
        assertTrue(u.released && u.executor.isShutdown() && !dialog.isShowing());
        new CredentialDispatcher(u, action, 13).run();
        assertEquals(1, runs[0]);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
