package browser;

import android.content.Intent;
import android.os.Bundle;

/** A VIEW intent marked as a Custom Tab, with the options to start it with (may be null). */
public final class CustomTab {
    public final Intent intent;
    public final Bundle startOptions;

    public CustomTab(Intent intent, Bundle startOptions) {
        this.intent = intent;
        this.startOptions = startOptions;
    }
}
