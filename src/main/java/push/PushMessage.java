package push;

import android.os.Bundle;

import collection.CompactMap;

/** A received push message: its raw extras, and data and notification once they are read. */
public final class PushMessage {
    public final Bundle extras;
    public CompactMap data;
    public PushNotification notification;

    public PushMessage(Bundle extras) {
        this.extras = extras;
    }
}
