/*
 * Gathers a notification's parts in public fields and turns them into a platform Notification in
 * build(). Callers set the fields, or use the setters, before calling build(), which reads them at
 * that moment. The notification field only supplies the small icon id. On API 26 and up the
 * channel id goes to the builder. limitText is a separate static helper that callers apply to text
 * themselves, because build() does not cut anything.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Collects a notification's parts and builds it with Notification.Builder. */
public final class NotificationBuilder {
    /** Longer texts are cut to this many characters. */
    public static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    /**
     * Read only on API 26 and up, where the builder constructor takes a channel. Below that it is
     * ignored.
     */
    public final String channelId;
    /** Holds the small icon. */
    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public PendingIntent contentIntent;
    public ExpandedTextStyle style;
    public boolean autoCancel;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Returns the same object when it is null or no longer than the limit. For example, a
     * 6000-character text comes back as its first 5120 characters.
     */
    public static CharSequence limitText(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public Notification build() {
        // Notification channels exist from API 26, so older devices use the constructor that takes
        // only a context.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setAutoCancel(autoCancel)
                .setContentIntent(contentIntent);
        // Only a set style adds a BigTextStyle, which shows style.text when the notification is
        // expanded. Otherwise only the one-line contentText appears.
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
        // A fresh platform builder is made on each call, so build() can be called again after the
        // fields change.
        return builder.build();
    }
}
