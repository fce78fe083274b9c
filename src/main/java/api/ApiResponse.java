package api;

import android.os.Bundle;

/**
 * The credential a provider returns: its type and its data.
 */
public final class ApiResponse {
    /** Type of a Google ID token credential. */
    public static final String TYPE_GOOGLE_ID_TOKEN =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** Key of the ID token in a Google ID token credential's data. */
    public static final String KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    public final String type;
    public final Bundle data;

    public ApiResponse(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    /**
     * The ID token, or null when this is not a Google ID token credential or it holds none.
     */
    public String idToken() {
        if (!TYPE_GOOGLE_ID_TOKEN.equals(this.type) || this.data == null) {
            return null;
        }
        return this.data.getString(KEY_ID_TOKEN);
    }
}
