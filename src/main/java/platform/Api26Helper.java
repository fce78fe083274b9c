package platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.webkit.WebSettings;

/** Calls that exist from API 26; callers check the SDK level first. */
public final class Api26Helper {
    private Api26Helper() {
    }

    /** Turns Safe Browsing on; the WebView client handles its hits. */
    public static void configureWebSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    /** True when notification channels exist, which is from API 26. */
    public static boolean checkChannelSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** A channel whose notifications make a sound and peek on screen. */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }
}
