/*
 * Turns each incoming push message into a notification that opens this app, and passes new tokens
 * to LogUtil.saveToken. onMessageReceived fills in the message's data map and notification from
 * the raw extras when they are missing. It picks the title, body and target URL through
 * firstNonEmpty fallbacks and drops messages without a body. The target is kept on the configured
 * start URL's host, wrapped in an ACTION_VIEW intent for this package and posted on the configured
 * channel.
 */
package com.melnono.spark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import collection.CompactMap;

import com.google.firebase.messaging.FirebaseMessagingService;

import notifications.ExpandedTextStyle;
import notifications.NotificationBuilder;

import payload.NotificationPayload;

import platform.Api26Helper;

import push.PushMessage;
import push.PushNotification;

import util.LogUtil;

/**
 * FCM service that shows incoming push messages as notifications and stores refreshed tokens.
 */
public class SparkMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        LogUtil.saveToken(this, token);
    }

    @Override
    public final void onMessageReceived(PushMessage message) {
        // The data map is built once from the raw extras, leaving out transport keys.
        CompactMap data = message.data != null ? message.data : new CompactMap(0);
        if (message.data == null) {
            for (String key : message.extras.keySet()) {
                Object value = message.extras.get(key);
                if (!(value instanceof String)) continue;
                // Example: extras url='/a', from='x', google.ttl='3' leave data holding only
                // url='/a'; a non-String value is skipped even under a plain key.
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) continue;
                data.put(key, (String) value);
            }
            message.data = data;
        }
        // A notification object is built from the extras only when none is attached and the extras
        // carry notification fields.
        if (message.notification == null && NotificationPayload.hasNotification(message.extras)) {
            message.notification = new PushNotification(new NotificationPayload(message.extras));
        }
        PushNotification notification = message.notification;
        // Title order: notification title, data 'title', then the default string resource.
        String title = notification != null && !TextUtils.isEmpty(notification.title)
                ? notification.title
                : firstNonEmpty(data.get("title"), getString(R.string.notification_default_title));
        // Body order: notification body, data 'body', data 'message'. The final '' is never
        // returned, because firstNonEmpty skips blanks and yields null, which stops the method
        // below.
        String body = notification != null && !TextUtils.isEmpty(notification.body)
                ? notification.body
                : firstNonEmpty(data.get("body"), data.get("message"), "");
        if (TextUtils.isEmpty(body)) return;

        Uri origin = Uri.parse(getString(R.string.start_url));
        Uri target = origin;
        // Data 'url' wins over 'navigationUrl'; with neither, the notification opens the start
        // URL.
        String targetUrl = firstNonEmpty(data.get("url"), data.get("navigationUrl"), null);
        if (targetUrl != null) {
            Uri parsed = Uri.parse(targetUrl);
            // An absolute URL with another scheme or host is ignored, and the start URL is used
            // instead.
            if (parsed.isAbsolute()) {
                // Absolute links are only followed to the start URL's host over https.
                if ("https".equals(parsed.getScheme())
                        && parsed.getHost() != null
                        && parsed.getHost().equalsIgnoreCase(origin.getHost())) {
                    target = parsed;
                }
            } else {
                if (!targetUrl.startsWith("/")) targetUrl = "/" + targetUrl;
                target = Uri.parse(origin.getScheme() + "://" + origin.getHost() + targetUrl);
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        String channelId = getString(R.string.notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.checkChannelSupport();
            // Runs for every message; creating a channel whose id already exists does not add a
            // second one.
            manager.createNotificationChannel(Api26Helper.newNotificationChannel(
                    channelId, getString(R.string.notification_channel_name)));
        }
        // Package-scoped intent so only this app handles the notification tap.
        Intent launch = new Intent(Intent.ACTION_VIEW, target)
                .setPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using target.hashCode() as the request code gives each target its own PendingIntent; a
        // repeated target reuses it, and FLAG_UPDATE_CURRENT refreshes its intent.
        PendingIntent action = PendingIntent.getActivity(this, target.hashCode(), launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(this, channelId);
        builder.notification.icon = R.drawable.ic_stat_notification;
        builder.color = getColor(R.color.ic_launcher_background);
        builder.contentTitle = NotificationBuilder.limitText(title);
        builder.contentText = NotificationBuilder.limitText(body);
        ExpandedTextStyle style = new ExpandedTextStyle();
        style.text = NotificationBuilder.limitText(body);
        builder.setStyle(style);
        builder.priority = Notification.PRIORITY_HIGH;
        builder.setAutoCancel(true);
        builder.contentIntent = action;
        // The id is the clock's low 28 bits and is never negative, so messages arriving at
        // different milliseconds usually get separate notifications instead of replacing one
        // another.
        manager.notify((int) (System.currentTimeMillis() & 0x0fffffffL), builder.build());
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed, or null if none
     * qualifies. Example: (null, '  ', ' hi ') gives 'hi'.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return null;
    }
}
