package payload;

import android.os.Bundle;

/** The notification part of a push message, carried in gcm.n.* extras. */
public final class NotificationPayload {
    public final Bundle extras;

    public NotificationPayload(Bundle extras) {
        this.extras = extras;
    }

    public static boolean hasNotification(Bundle extras) {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.")) return true;
        }
        return false;
    }

    /** For example get("title") reads gcm.n.title. */
    public String get(String key) {
        return extras.getString("gcm.n." + key);
    }
}
