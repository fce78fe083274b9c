package providers;

import android.content.Context;
import android.util.Log;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import credential.CredentialProvider;

/**
 * Makes the Play services credential provider for the context set in the field.
 */
public final class ProviderFactory {
    public Context context;

    /**
     * A new Play services provider, or null if it cannot be made.
     */
    public CredentialProvider createProvider() {
        try {
            return new CredentialProviderPlayServicesImpl(this.context);
        } catch (RuntimeException e) {
            Log.w("SparkLauncher", "Could not create the Play services credential provider", e);
            return null;
        }
    }
}
