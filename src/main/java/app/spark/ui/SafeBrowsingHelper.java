/*
 * Sends the WebView back to safety after a Safe Browsing hit, asking for a report.
 */
package app.spark.ui;

import android.webkit.SafeBrowsingResponse;

public abstract class SafeBrowsingHelper {
    public static void goBackToSafety(final SafeBrowsingResponse response) {
        response.backToSafety(true);
    }
}
