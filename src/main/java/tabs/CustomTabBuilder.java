package tabs;

import android.content.Intent;
import android.os.Bundle;

import browser.CustomTab;

/** Builds a Custom Tab from a plain VIEW intent; callers add extras and data to intent. */
public final class CustomTabBuilder {
    /** Browsers treat a VIEW intent carrying this extra, even with a null binder, as a Custom Tab. */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    /** Marks intent as a Custom Tab without a session and returns it with no start options. */
    public CustomTab build() {
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        return new CustomTab(intent, null);
    }
}
