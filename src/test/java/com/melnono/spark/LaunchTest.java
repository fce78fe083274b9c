package com.melnono.spark;

import static com.melnono.spark.SparkLauncherActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.Uri;
import android.os.*;
import com.google.firebase.messaging.FirebaseMessaging;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String START = "https://spark.example/", APP = "#app_source=android-app&app_version=0.0.7";
    final Application app = RuntimeEnvironment.getApplication();

    SparkLauncherActivity start(String url, boolean granted) {
        if (granted) shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = url == null ? Intent.makeMainActivity(new ComponentName(app, SparkLauncherActivity.class))
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, SparkLauncherActivity.class);
        return Robolectric.buildActivity(SparkLauncherActivity.class, intent).setup().get();
    }

    static String loaded(SparkLauncherActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    void storeToken() {
        app.getSharedPreferences("flexy_spark_push", 0).edit().putString("fcm_token", " tok  ").commit();
    }

    @Test
    public void launcherLoadsStartPageOnceWithToken() throws Exception {
        SparkLauncherActivity a = start(null, true);
        for (int i = 0; i < 3000 && loaded(a) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(START + APP + "&fcm_token=" + FirebaseMessaging.getInstance().blockingGetToken(), loaded(a));
        a.webView.loadUrl("about:blank");
        a.loadStartUrl();
        assertEquals("about:blank", loaded(a));
    }

    @Test
    public void storedTokenLoadsOnPermissionYesOrNo() {
        for (int answer : new int[] {0, -1}) {
            SparkLauncherActivity a = start(null, false);
            var r = shadowOf(a).getLastRequestedPermission();
            assertNull(loaded(a));
            storeToken();
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {answer});
            assertEquals(START + APP + "&fcm_token=tok", loaded(a));
        }
    }

    @Test
    public void viewUrlWithoutTokenElseMetaDataElseStartUrl() {
        storeToken();
        Bundle meta = new Bundle();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, SparkLauncherActivity.class)).metaData = meta;
        meta.putString("com.melnono.spark.START_URL", "https://SPARK.example:443/m");
        assertEquals(START + "a?b" + APP, loaded(start(START + "a?b", true)));
        assertEquals("https://SPARK.example:443/m" + APP, loaded(start("http://spark.example/", true)));
        meta.putString("com.melnono.spark.START_URL", "https://spark.example:444/m");
        assertEquals(START + APP, loaded(start("https://a.example/", true)));
    }

    @Test
    public void appParametersFollowTheFragmentEncoded() {
        assertEquals(START + "?q#t=%20&" + APP.substring(1) + "&fcm_token=a%20b%26c%3D%2B",
                "" + addAppParameters(Uri.parse(START + "?q#t=%20"), "a b&c=+"));
    }

    @Test
    public void fileNamesAreSanitized() {
        assertEquals("a__________b", sanitizeFileName(" a\\/:*?\"<>|\u0007b "));
        assertEquals("download", sanitizeFileName("  "));
        assertEquals(128, sanitizeFileName("x".repeat(200)).length());
    }
}
