/*
 * Robolectric tests for the sign-in bridge: the page posts a google-sign-in message to
 * SparkNative, and the answer comes back as a spark-google-sign-in CustomEvent whose detail holds
 * either an idToken or an error code. The helpers parse the last script the web view evaluated and
 * decode the token's payload, so its aud shows which client id was requested. Other tests call the
 * credential classes directly to check provider choice by device feature and SDK, mapping of
 * failures to codes, cancellation, and the inProgress flag that drops duplicate requests.
 */
package app.spark.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.credentials.CancellableCallback;
import app.credentials.CredentialDispatcher;
import app.tasks.ExecutorTask;
import app.tasks.ResultDelivery;
import base.FailedResult;
import bridge.WebMessages;
import com.melnono.spark.SparkLauncherActivity;
import credential.CredentialRequest;
import credential.SystemCredentialProvider;
import listeners.TaskListener;
import options.CredentialOption;
import results.FailureResult;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SparkLauncherActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SparkLauncherActivity.class, new Intent().setClassName(
                RuntimeEnvironment.getApplication(), SparkLauncherActivity.class.getName())).setup().get();
        // Loading the start page here gives the bridge the page it answers into.
        activity.loadStartUrl();
    }

    private JSONObject event() throws Exception {
        // Results are delivered on the main looper, so it is drained before the last script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('spark-google-sign-in',{detail:"));
        // Takes the JSON after "{detail:" (eight characters) and drops the last three characters,
        // which close the event wrapper.
        return new JSONObject(js.substring(js.indexOf("{detail:") + 8, js.length() - 3));
    }

    private String audience() throws Exception {
        // The token has dot-separated parts; the second is URL-safe Base64 JSON whose aud is
        // returned.
        String payload = event().getString("idToken").split("\\.")[1];
        return new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE))).getString("aud");
    }

    private void signIn(String clientId) {
        new SignInTask(activity.signInBridge, clientId, 0).run();
    }

    @Test
    public void pageMessageGetsIdTokenEvent() throws Exception {
        WebMessages bridge = (WebMessages) shadowOf(activity.webView).getJavascriptInterface("SparkNative");
        bridge.postMessage("{\"action\":\"google-sign-in\",\"clientId\":\"web.apps.example\"}");
        assertEquals("web.apps.example", audience());
        // The flag is cleared once the event is delivered, so another sign-in may start.
        assertFalse(activity.signInBridge.inProgress);
    }

    @Test
    public void duplicatesDroppedAndInvalidIdsRejected() throws Exception {
        WebMessages bridge = (WebMessages) shadowOf(activity.webView).getJavascriptInterface("SparkNative");
        bridge.postMessage("{\"action\":\"google-sign-in\",\"clientId\":\"first\"}");
        // This request arrives while "first" is in progress and is dropped.
        bridge.postMessage("{\"action\":\"google-sign-in\",\"clientId\":\"second\"}");
        assertEquals("first", audience());
        // Surrounding whitespace is trimmed from the client id.
        signIn(" second ");
        assertEquals("second", audience());
        signIn("  ");
        assertEquals("invalid_client_id", event().getString("error"));
        // 512 characters is the longest id accepted; one more is rejected.
        signIn("x".repeat(512));
        assertEquals("x".repeat(512), audience());
        signIn("x".repeat(513));
        assertEquals("invalid_client_id", event().getString("error"));
    }

    @Test
    public void providerChosenByFeatureAndSdk() throws Exception {
        // Availability follows the FEATURE_CREDENTIALS system feature.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        assertFalse(new SystemCredentialProvider(activity).isAvailableOnDevice());
        pm.setSystemFeature(PackageManager.FEATURE_CREDENTIALS, true);
        assertTrue(new SystemCredentialProvider(activity).isAvailableOnDevice());
        // TV and car devices still receive a token.
        pm.setSystemFeature("android.software.leanback", true);
        signIn("tv");
        assertEquals("tv", audience());
        pm.setSystemFeature("android.software.leanback", false);
        pm.setSystemFeature("android.hardware.type.automotive", true);
        signIn("car");
        assertEquals("car", audience());
        pm.setSystemFeature("android.hardware.type.automotive", false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is restored in finally so the change cannot leak into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            signIn("old");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("old", audience());
        // With the feature on and the real SDK no new event arrives, so aud still reads "old" and
        // the request stays in progress.
        signIn("system");
        assertEquals("old", audience());
        assertTrue(activity.signInBridge.inProgress);
    }

    @Test
    public void failuresReachPageAsCodes() throws Exception {
        TaskListener listener = new TaskListener(6, activity.signInBridge);
        // Marks a sign-in as running so the test can see the flag cleared when the failure is
        // delivered.
        activity.signInBridge.inProgress = true;
        // A null result maps to no_credential and is logged as type 3.
        new ExecutorTask(activity.getMainExecutor(), listener, null, 2).call();
        assertEquals("no_credential", event().getString("error"));
        assertFalse(activity.signInBridge.inProgress);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("(type 3): No provider data returned")));
        // Cancelled, interrupted and any other failures map to canceled, interrupted and
        // sign_in_failed.
        new ResultDelivery(listener, new FailureResult("closed", FailureResult.TYPE_CANCELED), 1).run();
        assertEquals("canceled", event().getString("error"));
        new CredentialDispatcher(listener, new FailedResult(new InterruptedException("stop")), 0).run();
        assertEquals("interrupted", event().getString("error"));
        new CredentialDispatcher(listener, new IllegalStateException("broken"), 1).run();
        assertEquals("sign_in_failed", event().getString("error"));
    }

    @Test
    public void cancelledSignalGetsNoAnswer() throws Exception {
        TaskListener listener = new TaskListener(6, activity.signInBridge);
        Executor executor = activity.getMainExecutor();
        CancellationSignal signal = new CancellationSignal();
        // With the signal already cancelled, neither the provider call nor the callback sends
        // anything to the page.
        signal.cancel();
        new CredentialProviderPlayServicesImpl(activity).onGetCredential(activity,
                new CredentialRequest(List.of(new CredentialOption("c"))), signal, executor, listener);
        new CancellableCallback(signal, executor, listener).apply(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        // A live signal with a null result still answers no_credential.
        new CancellableCallback(new CancellationSignal(), executor, listener).apply(null);
        assertEquals("no_credential", event().getString("error"));
    }
}
