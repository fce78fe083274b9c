/*
 * Robolectric tests for the WebViewClient and WebChromeClient that SparkLauncherActivity installs.
 * They decide which URLs stay in the web view and which go to other apps, and cover popup windows,
 * state restore and back navigation, the file chooser answered at request code 4712, safe browsing
 * and log filtering. Requests are built as dynamic proxies of WebResourceRequest, and callback
 * results collect in answers for later assertions. Setup stores a push token and grants
 * notifications so the activity can load its start page during setup.
 */
package app.spark.ui;

import static android.webkit.ConsoleMessage.MessageLevel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.webkit.*;
import com.melnono.spark.*;
import java.lang.reflect.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects values passed to the callbacks under test in arrival order, including nulls.
     */
    final List<Object> answers = new ArrayList<>();
    ActivityController<SparkLauncherActivity> ctl;
    SparkLauncherActivity a;
    WebView web;
    WebViewClient client;
    WebChromeClient chrome;

    @Before
    public void start() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        app.getSharedPreferences("flexy_spark_push", 0).edit().putString("fcm_token", "t").commit();
        ctl = Robolectric.buildActivity(SparkLauncherActivity.class).setup();
        a = ctl.get();
        web = a.webView;
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    static WebResourceRequest request(String url, boolean main) {
        // getUrl returns the parsed URL and every other method returns main, so isForMainFrame
        // answers main; the proxy only suits callers that read the URL and boolean flags.
        return proxy(WebResourceRequest.class, (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
    }

    /**
     * True means the client took the URL away from the web view; false means the web view loads
     * it.
     */
    static boolean go(WebView v, String url) {
        return shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, request(url, true));
    }

    Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void links() {
        // Same-origin pages and sub-frame navigations stay in the web view.
        assertFalse(go(web, "https://spark.example/x") || client.shouldOverrideUrlLoading(web, request("http://a/", false)));
        assertTrue(go(web, "http://a/"));
        // Links to other origins open externally with the title-visibility extra set to 1.
        assertEquals(1, next().getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        // These schemes are passed on unchanged as intent data.
        for (String url : new String[] {"mailto:a", "tel:1", "sms:1", "market:x"}) {
            assertTrue(go(web, url));
            assertEquals(url, next().toUri(0));
        }
        assertTrue(go(web, "intent://x#Intent;scheme=z;component=a/.A;SEL;end"));
        // The intent: URL is rebuilt without its component and selector and gains the BROWSABLE
        // category.
        assertEquals("intent://x#Intent;scheme=z;category=android.intent.category.BROWSABLE;end", next().toUri(1));
        // These schemes are consumed without starting anything, and the unsupported one is logged.
        assertTrue(go(web, "javascript:a") && go(web, "file:a") && go(web, "content:a") && go(web, "ftp:a"));
        assertNull(next());
        assertTrue(ShadowLog.getLogsForTag("SparkLauncher").toString().contains("Blocked unsupported URL scheme: ftp"));
        // With activity checking on, nothing handles the link, so a failure toast shows.
        shadowOf(app).checkActivities(true);
        assertTrue(go(web, "http://a/"));
        assertToast(R.string.external_link_failed);
    }

    WebView popup() {
        var t = web.new WebViewTransport();
        // A window opened by a user gesture is accepted, and the popup web view comes back through
        // the transport.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(), 0, t)));
        return t.getWebView();
    }

    @Test
    public void popups() {
        // Without a user gesture no window is created.
        assertFalse(chrome.onCreateWindow(web, false, false, null));
        assertTrue(go(web, "about:blank"));
        WebView popup = popup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Inside the popup, about:blank and relative links load there; an external link opens
        // another app and dismisses the popup dialog.
        assertFalse(go(popup, "about:blank") || go(popup, "page.html"));
        assertTrue(go(popup, "http://a/") && next() != null && !dialog.isShowing());
        popup = popup();
        // Closing the popup destroys its web view once the main looper runs the posted work.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void savedStateAndBack() {
        shadowOf(web).pushEntryToHistory("a");
        shadowOf(web).pushEntryToHistory("b");
        // Recreating restores history, and the current entry "b" is loaded again.
        a = ctl.recreate().get();
        assertEquals("b", shadowOf(a.webView).getLastLoadedUrl());
        // Back walks history first and only finishes the activity once there is nothing to go back
        // to.
        a.onBackPressed();
        assertEquals("a", a.webView.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    boolean choose() {
        return chrome.onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(); }
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
    }

    @Test
    public void fileChooser() {
        // Robolectric has no WebView provider.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", proxy(WebViewFactoryProvider.class,
                (p, m, x) -> proxy(WebViewFactoryProvider.Statics.class, (q, n, b) -> new Uri[] {((Intent) b[1]).getData()})));
        Intent result = new Intent().setData(Uri.EMPTY);
        // Opening a second chooser while one is pending sends null to one callback; the first
        // result then delivers the Uri and the repeated result delivers nothing, so answers ends
        // with exactly four entries.
        assertTrue(choose() && choose());
        assertEquals(4712, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onActivityResult(4712, -1, result);
        a.onActivityResult(4712, -1, result);
        // Clearing the static provider keeps the proxy from reaching later tests.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        shadowOf(app).checkActivities(true);
        assertTrue(choose());
        assertToast(R.string.file_picker_unavailable);
        shadowOf(app).checkActivities(false);
        choose();
        // Destroying the activity answers the chooser that is still open with null.
        ctl.destroy();
        assertEquals(Uri.EMPTY, ((Uri[]) answers.remove(1))[0]);
        assertEquals(Arrays.asList(null, null, null), answers);
    }

    @Test
    public void safeBrowsing() {
        // A hit is answered with backToSafety(true) and a toast.
        client.onSafeBrowsingHit(web, null, 0, new SafeBrowsingResponse() {
            public void showInterstitial(boolean r) { }
            public void proceed(boolean r) { }
            public void backToSafety(boolean r) { answers.add(r); }
        });
        assertEquals(List.of(true), answers);
        assertToast(R.string.safe_browsing_blocked);
    }

    @Test
    public void logging() {
        // Messages prefixed "[Spark]" and errors are logged; plain warnings are not.
        chrome.onConsoleMessage(new ConsoleMessage("[Spark] a", "", 1, LOG));
        chrome.onConsoleMessage(new ConsoleMessage("b", "", 1, WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("c", "", 1, ERROR));
        String id = "/api/auth/google/client-id";
        // The main-frame failure is logged without its query; of the two same-origin sub-resource
        // failures exactly one is logged, and the other-origin sub-resource failure is not logged.
        for (String url : new String[] {"http://one/?secret", "https://spark.example" + id, "https://spark.example/b", "http://two" + id}) {
            client.onReceivedHttpError(web, request(url, url.contains("one")), new WebResourceResponse("", "", 500, "E", null, null));
        }
        String logs = ShadowLog.getLogsForTag("SparkLauncher").toString();
        assertTrue(logs.contains("[Spark] a") && logs.contains(" c ") && !logs.contains(" b "));
        assertTrue(logs.contains("HTTP 500 for http://one") && !logs.contains("secret"));
        assertEquals(2, logs.split("HTTP 500 for https://spark.example").length);
        assertFalse(logs.contains("two"));
    }
}
