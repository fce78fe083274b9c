/*
 * Robolectric tests that drive SparkLauncherActivity through its two JavaScript bridges,
 * SparkDownloads and SparkNative, by posting lenient JSON messages and idling the main looper
 * before checking intents, toasts, cache files, backgrounds and window insets. Blob downloads
 * follow a start, append, finish and fail protocol that ends in a document picker answered at
 * request code 4713, and the tests count leftover temporary files to prove cleanup. Native
 * messages cover theme colors, queued system-bar refreshes and inset handling. Setup waits for the
 * first page load, so every test starts with a page in the web view.
 */
package app.spark.ui;

import static android.os.Environment.*;
import static android.os.Looper.getMainLooper;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import bridge.WebMessages;
import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    ActivityController<SparkLauncherActivity> ctl;
    SparkLauncherActivity a;
    WebMessages dl, nat;
    /**
     * Unquoted keys and single quotes are accepted by the bridge, so the messages here skip strict
     * JSON quoting.
     */
    static final String SYNC = "{action:'sync-system-bars'}";

    @Before
    public void setUp() throws Exception {
        // With the permission already granted, launch does not stop at a permission request before
        // loading the page.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ctl = Robolectric.buildActivity(SparkLauncherActivity.class).setup();
        a = ctl.get();
        // The start page loads asynchronously, so this polls until the web view reports a URL or
        // 2000 rounds pass (about ten seconds of sleep).
        for (int i = 0; a.webView.getUrl() == null && i < 2000; i++) settle();
        var web = shadowOf(a.webView);
        dl = (WebMessages) web.getJavascriptInterface("SparkDownloads");
        nat = (WebMessages) web.getJavascriptInterface("SparkNative");
    }

    /**
     * The short sleep lets work on other threads post to the main thread, and idling then runs
     * whatever was posted.
     */
    static void settle() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idling after each message lets any main-thread work the bridge posts finish before the test
     * asserts.
     */
    static void post(WebMessages b, String json) {
        b.postMessage(json);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Counts temporary download files still in the cache directory; tests expect 0 once a download
     * is saved, cancelled, failed, replaced or the activity is destroyed.
     */
    int temps() {
        return a.getCacheDir().list((d, n) -> n.startsWith("spark-download-")).length;
    }

    /**
     * Returns the picker started for the finished download, or null when finishing started
     * nothing.
     */
    IntentForResult finish(String id) {
        post(dl, "{action:'finish',id:'" + id + "'}");
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Feeds the picker result back as if the user chose uri, then waits up to 2000 rounds for the
     * save to report its outcome as a toast.
     */
    String saveTo(Uri uri) throws Exception {
        a.onActivityResult(4713, Activity.RESULT_OK, new Intent().setData(uri));
        for (int i = 0; ShadowToast.shownToastCount() == 0 && i < 2000; i++) settle();
        return ShadowToast.getTextOfLatestToast();
    }

    int lightIcons() {
        // The mask leaves either APPEARANCE_LIGHT_STATUS_BARS or 0.
        return a.getWindow().getInsetsController().getSystemBarsAppearance() & APPEARANCE_LIGHT_STATUS_BARS;
    }

    static int color(View view) {
        // Throws ClassCastException if the view's background is not a plain color.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void blobDownloadIsSaved() throws Exception {
        // The slash in the file name comes back as an underscore in the picker title below.
        post(dl, "{action:'start',id:'d1',filename:'a/b.txt',mimeType:'text/plain'}");
        // Together the two d1 chunks must produce the "hello" asserted after the save.
        post(dl, "{action:'append',id:'d1',chunk:'aGVs'}");
        // Chunks and finish for an id that was never started are ignored, so no picker opens.
        post(dl, "{action:'append',id:'x',chunk:'eHg='}");
        assertNull(finish("x"));
        post(dl, "{action:'append',id:'d1',chunk:'bG8='}");
        var picker = finish("d1");
        Intent i = picker.intent;
        assertEquals(4713, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", i.getType());
        assertEquals("a_b.txt", i.getStringExtra(Intent.EXTRA_TITLE));
        // Starting d2 and then failing while d1 waits in the picker does not touch d1: the save
        // below still writes all of its bytes.
        post(dl, "{action:'start',id:'d2'}");
        post(dl, "{action:'fail'}");
        Uri dest = Uri.parse("content://docs/1");
        var out = new ByteArrayOutputStream();
        // Robolectric routes writes to dest into this in-memory stream.
        shadowOf(a.getContentResolver()).registerOutputStream(dest, out);
        assertEquals(a.getString(R.string.download_saved), saveTo(dest));
        assertEquals("hello", out.toString());
        assertEquals(0, temps());
    }

    @Test
    public void downloadIdMimeAndPickerRules() throws Exception {
        // A 128-character id is the longest accepted; the empty id and the 129-character one are
        // ignored, which is why finishing id still works after them.
        String id = "i".repeat(128);
        post(dl, "{action:'start',id:'" + id + "',mimeType:'text/plain; charset=utf-8'}");
        post(dl, "{action:'start',id:''}");
        post(dl, "{action:'start',id:'" + id + "x'}");
        var picker = finish(id);
        // The MIME type carrying a charset parameter is not passed on, and with no filename the
        // title falls back to "download".
        assertEquals("application/octet-stream", picker.intent.getType());
        assertEquals("download", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Cancelling the picker deletes the temporary file.
        a.onActivityResult(4713, Activity.RESULT_CANCELED, null);
        assertEquals(0, temps());
        post(dl, "{action:'start',id:'b'}");
        post(dl, "{action:'start',id:'c'}");
        // Only one file exists after two starts, because starting c discards b.
        assertEquals(1, temps());
        assertNull(finish("b"));
        // A fail message without an id discards the current download, c.
        post(dl, "{action:'fail'}");
        assertEquals(0, temps());
        assertNull(finish("c"));
        post(dl, "{action:'start',id:'d'}");
        assertNotNull(finish("d"));
        // No stream is registered for this URI, so the write fails, the failure toast shows and
        // the temporary file is still removed.
        assertEquals(a.getString(R.string.download_failed), saveTo(Uri.parse("content://none/x")));
        assertEquals(0, temps());
        post(dl, "{action:'start',id:'f'}");
        assertNotNull(finish("f"));
        // A download waiting in the picker is cleaned up when the activity is destroyed.
        ctl.destroy();
        assertEquals(0, temps());
    }

    @Test
    public void noDocumentProvider() {
        // With activity checking on, ACTION_CREATE_DOCUMENT has no handler, so no picker starts
        // and a toast explains why.
        shadowOf(getApplication()).checkActivities(true);
        post(dl, "{action:'start',id:'e'}");
        assertNull(finish("e"));
        assertEquals(a.getString(R.string.download_no_document_provider), ShadowToast.getTextOfLatestToast());
        assertEquals(0, temps());
    }

    @Test
    public void otherOriginIgnored() {
        // Port 8443 gives the page a different origin from the start page, so its bridge messages
        // are ignored.
        a.webView.loadUrl("https://spark.example:8443/");
        post(dl, "{action:'start',id:'o'}");
        assertEquals(0, temps());
    }

    @Test
    public void httpDownloads() {
        CookieManager.getInstance().setCookie("https://spark.example/", "s=1");
        var listener = shadowOf(a.webView).getDownloadListener();
        // The mime type "bad" is replaced by application/octet-stream, the title comes from the
        // last path segment, the file goes to public Downloads, and the stored cookie and the user
        // agent are sent as headers.
        listener.onDownloadStart("https://spark.example/r.pdf", "UA", null, "bad", 1);
        var request = shadowOf(shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals("r.pdf", "" + request.getTitle());
        assertEquals("application/octet-stream", "" + request.getMimeType());
        assertEquals(Uri.fromFile(new File(getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS), "r.pdf")),
                request.getDestination());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "s=1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        // A URL on another host is not enqueued; it is handed to an activity as intent data.
        listener.onDownloadStart("https://cdn.example/f.zip", "UA", null, "application/zip", 1);
        assertEquals(Uri.parse("https://cdn.example/f.zip"), shadowOf(a).getNextStartedActivity().getData());
        // A data: URL is passed to the page's own save hook; the string is JSON-escaped (the quote
        // and the slash in the type), and the default name and type fill in for the null mime
        // type.
        listener.onDownloadStart("data:,x\"y", "UA", null, null, 1);
        assertEquals("window.__sparkSaveDownload&&window.__sparkSaveDownload(\"data:,x\\\"y\",\"downloadfile.bin\","
                + "\"application\\/octet-stream\")", shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void syncQueuesOneRefreshWhileResumed() {
        var looper = shadowOf(getMainLooper());
        // Two syncs in a row: the first two tasks handle the messages, leaving one refresh
        // pending, and a third task runs it, after which nothing more is queued.
        nat.postMessage(SYNC);
        nat.postMessage(SYNC);
        looper.runOneTask();
        looper.runOneTask();
        assertTrue(a.mainHandler.hasCallbacks(a.refreshRunnable));
        looper.runOneTask();
        assertFalse(a.mainHandler.hasCallbacks(a.refreshRunnable));
        // Once paused, a sync message schedules no refresh.
        ctl.pause();
        nat.postMessage(SYNC);
        looper.runOneTask();
        assertFalse(a.mainHandler.hasCallbacks(a.refreshRunnable));
    }

    @Test
    public void refreshSamplesSizedPageOnly() {
        // Only the decor view is sized here; the web view is still zero-sized, so the refresh
        // leaves the theme color in place.
        a.getWindow().getDecorView().layout(0, 0, 100, 200);
        post(nat, "{action:'theme-color',color:'#010101'}");
        post(nat, SYNC);
        assertEquals(0xff010101, color(a.statusBarView));
        // With the web view sized, the refresh samples the page and overwrites both backgrounds
        // with the sampled value, expected to be 0 here.
        a.webView.setRight(100);
        a.webView.setBottom(200);
        post(nat, SYNC);
        assertEquals(0, color(a.statusBarView));
        assertEquals(0, color(a.rootLayout));
    }

    @Test
    public void themeColor() {
        // #bcbcbc is light enough for dark status-bar icons and #bbbbbb is not, so the brightness
        // cutoff lies between these two greys.
        post(nat, "{action:'theme-color',color:'#bcbcbc'}");
        assertEquals(0xffbcbcbc, color(a.statusBarView));
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, lightIcons());
        post(nat, "{action:'theme-color',color:'#bbbbbb'}");
        assertEquals(0, lightIcons());
        // Unparseable and empty colors are ignored, leaving the last valid color.
        post(nat, "{action:'theme-color',color:'nope'}");
        post(nat, "{action:'theme-color',color:''}");
        assertEquals(0xffbbbbbb, color(a.statusBarView));
        // Resending the color already applied is skipped, so the manually cleared background stays
        // 0.
        a.statusBarView.setBackgroundColor(0);
        post(nat, "{action:'theme-color',color:'#bbbbbb'}");
        assertEquals(0, color(a.statusBarView));
    }

    @Test
    public void insetsBecomeMarginsAndStripHeight() {
        // Left 1, top 24, right 2, bottom 48 become the web view's margins, the top value sizes
        // the status-bar strip, the root consumes the insets and contrast enforcement is turned
        // off.
        var insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 24, 2, 48)).build();
        assertTrue(a.rootLayout.dispatchApplyWindowInsets(insets).isConsumed());
        var p = (FrameLayout.LayoutParams) a.webView.getLayoutParams();
        assertArrayEquals(new int[] {1, 24, 2, 48},
                new int[] {p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin});
        assertEquals(24, a.statusBarView.getLayoutParams().height);
        assertFalse(a.getWindow().isStatusBarContrastEnforced() || a.getWindow().isNavigationBarContrastEnforced());
    }
}
