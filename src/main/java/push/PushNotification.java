package push;

import payload.NotificationPayload;

/** Title and body of a push message's notification part. */
public final class PushNotification {
    public final String title;
    public final String body;

    public PushNotification(NotificationPayload payload) {
        this.title = payload.get("title");
        this.body = payload.get("body");
    }
}
