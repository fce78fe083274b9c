/*
 * Robolectric tests of the push path. They check that launching SparkLauncherActivity fetches a
 * Firebase token, trims it, stores it under "fcm_token" and appends it to the start URL loaded in
 * the activity's WebView. They also check that SparkMessagingService turns delivered intents or
 * messages into notifications whose tap intent opens a same-host https URL. The helpers grant
 * permissions, drive the paused main looper, drain the service's executor and read back the first
 * posted notification. JUnit builds a new instance per test, so the fields start fresh each time;
 * post records the parsed message in message.
 */
package com.melnono.spark;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import app.spark.ui.ActionRunnable;
import async.TaskImpl;
import com.google.firebase.messaging.*;
import completion.CompletionSink;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import push.PushMessage;
import tokens.TokenListener;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The expected page when no token is known; with one, "&fcm_token=<token>" is appended inside
     * the fragment.
     */
    static final String START = "https://spark.example/#app_source=android-app&app_version=0.0.7";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Mode 0 is MODE_PRIVATE; the tests read and seed the token through this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("flexy_spark_push", 0);
    /**
     * Also reused in a test as a plain relaunch intent that must not change the loaded page.
     */
    private final Intent launcher = Intent.makeMainActivity(new ComponentName(app, SparkLauncherActivity.class));
    private PushMessage message;

    /**
     * With granted false, POST_NOTIFICATIONS stays ungranted; setup() drives the activity to
     * resumed.
     */
    private SparkLauncherActivity launch(boolean granted) {
        if (granted) shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        return Robolectric.buildActivity(SparkLauncherActivity.class, launcher).setup().get();
    }

    /**
     * Null until the WebView has loaded anything.
     */
    private static String page(SparkLauncherActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /**
     * Runs every task posted to the main looper, which Robolectric otherwise holds back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, idling the looper each pass so
     * main-thread callbacks from worker threads can run; the final assert fails the test on
     * timeout.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * startCommand hands the intent to the service's single-thread executor; shutdown then
     * awaitTermination waits for that handling to finish, so the notification is posted before
     * shown() reads it.
     */
    private Notification deliver(Intent intent) throws Exception {
        var service = Robolectric.buildService(SparkMessagingService.class, intent).create().startCommand(0, 1).get();
        service.executor.shutdown();
        assertTrue(service.executor.awaitTermination(5, TimeUnit.SECONDS));
        return shown();
    }

    /**
     * Arguments alternate key then value; an odd count throws at pairs[i + 1]. cancelAll clears
     * the previous call's notification, so shown() returns this message's notification or null.
     * onMessageReceived runs directly on the test thread.
     */
    private Notification post(String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
        nm.cancelAll();
        Robolectric.setupService(SparkMessagingService.class).onMessageReceived(message = new PushMessage(extras));
        return shown();
    }

    private Notification shown() {
        return shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null);
    }

    /**
     * Returns the data URI of the tap intent for a message whose body is "b" and whose link sits
     * under key.
     */
    private String target(String key, String url) {
        return shadowOf(post("body", "b", key, url).contentIntent).getSavedIntent().getDataString();
    }

    /**
     * Throws NullPointerException when the key is absent.
     */
    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void launchFetchesTokenSavesItAndLoadsOnce() throws Exception {
        var activity = launch(true);
        // The token arrives from a worker thread, so the page appears only after waiting.
        await(() -> page(activity) != null);
        String token = FirebaseMessaging.getInstance().blockingGetToken();
        assertEquals(START + "&fcm_token=" + token, page(activity));
        assertEquals(token, prefs.getString("fcm_token", null));
        activity.webView.loadUrl("about:blank");
        // Advancing the clock 6 s and still seeing about:blank shows no delayed second load within
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals("about:blank", page(activity));
    }

    @Test
    public void storedTokenLoadsAtOnceWhileFreshTokenIsSaved() throws Exception {
        // A stored token, padded with spaces, is used trimmed and synchronously; the fetched one
        // replaces it later.
        prefs.edit().putString("fcm_token", " stored ").commit();
        var activity = launch(true);
        assertEquals(START + "&fcm_token=stored", page(activity));
        String token = FirebaseMessaging.getInstance().blockingGetToken();
        await(() -> token.equals(prefs.getString("fcm_token", null)));
    }

    @Test
    public void tokenListenerLoadsOnFailureTrimsAndSkipsBlank() {
        var activity = launch(false);
        var failed = new TaskImpl();
        failed.fail(new Exception("offline"));
        // A failed fetch still loads START, but only once the looper idles.
        failed.addOnCompleteListener(new TokenListener(activity, new ActionRunnable(activity, 0), 2));
        assertNull(page(activity));
        idle();
        assertEquals(START, page(activity));
        // " tok\n" is trimmed to "tok"; the blank " \n" is skipped, so it does not overwrite it.
        for (String token : new String[] {" tok\n", " \n"}) {
            var task = new TaskImpl();
            new CompletionSink(task).complete(token);
            task.addOnCompleteListener(new TokenListener(activity, null, 2));
        }
        idle();
        assertEquals("tok", activity.fcmToken);
        assertEquals("tok", prefs.getString("fcm_token", null));
    }

    @Test
    public void newTokenIntentSavesToken() throws Exception {
        // The token extra is trimmed before it is saved.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", " fresh "));
        assertEquals("fresh", prefs.getString("fcm_token", null));
    }

    @Test
    public void messageIntentShowsNotification() throws Exception {
        Notification n = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("gcm.n.title", "Hi").putExtra("gcm.n.body", "Body").putExtra("url", "/in?x=1"));
        assertEquals("Messages", nm.getNotificationChannel("spark_messages").getName());
        assertEquals("spark_messages", n.getChannelId());
        assertEquals(R.drawable.ic_stat_notification, n.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.ic_launcher_background), n.color);
        assertEquals("Hi", text(n, EXTRA_TITLE));
        assertEquals("Body", text(n, EXTRA_TEXT));
        assertEquals("Body", text(n, EXTRA_BIG_TEXT));
        assertEquals(PRIORITY_HIGH, n.priority);
        assertNotEquals(0, n.flags & FLAG_AUTO_CANCEL);
        var tap = shadowOf(n.contentIntent);
        assertTrue(tap.isActivity() && tap.isImmutable());
        // The relative "/in?x=1" is joined to the app host; 0x10000000 is FLAG_ACTIVITY_NEW_TASK,
        // and the package limits the intent to this app.
        assertEquals("https://spark.example/in?x=1#Intent;launchFlags=0x10000000;"
                + "package=" + app.getPackageName() + ";end", tap.getSavedIntent().toUri(0));
    }

    @Test
    public void tapLoadsTargetLauncherKeepsPageOtherOriginLoadsStart() throws Exception {
        var activity = launch(false);
        activity.fcmToken = "tok";
        Notification n = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("body", "b").putExtra("url", "/in"));
        String target = "https://spark.example/in#app_source=android-app&app_version=0.0.7";
        activity.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(target, page(activity));
        // A plain launcher intent keeps the current page; a view intent for another origin falls
        // back to START.
        activity.onNewIntent(launcher);
        assertEquals(target, page(activity));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/in")));
        assertEquals(START, page(activity));
    }

    @Test
    public void dataSkipsTransportKeysAndTitleBodyFallBack() {
        // Transport keys are left out of message.data.
        Notification n = post("google.message_id", "1", "gcm.n.e", "1", "from", "1",
                "message_type", "1", "collapse_key", "1", "title", "T", "body", "B");
        assertEquals(Map.of("title", "T", "body", "B"), message.data);
        assertEquals("T", text(n, EXTRA_TITLE));
        assertEquals("B", text(n, EXTRA_TEXT));
        // "message" serves as the body, and the title defaults to "Spark".
        n = post("message", "M");
        assertEquals("Spark", text(n, EXTRA_TITLE));
        assertEquals("M", text(n, EXTRA_TEXT));
        // A blank body posts no notification.
        assertNull(post("title", "T", "body", " "));
    }

    @Test
    public void targetJoinsRelativeKeepsOnlyHttpsSameHost() {
        // "in" becomes "/in", and the host match ignores case.
        assertEquals("https://spark.example/in", target("url", "in"));
        assertEquals("https://spark.example/a", target("navigationUrl", "/a"));
        assertEquals("https://SPARK.example/p", target("url", "https://SPARK.example/p"));
        // http, another host and a blank value each fall back to the site root.
        for (String url : new String[] {"http://spark.example/p", "https://other.example/p", " "}) {
            assertEquals("https://spark.example/", target("url", url));
        }
    }
}
