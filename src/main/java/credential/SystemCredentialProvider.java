package credential;

import api.ApiResponse;
import api.TaskSource;

import results.FailureResult;

import options.CredentialOption;

import android.content.Context;
import android.content.pm.PackageManager;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

/**
 * The system Credential Manager of API 34 and up.
 */
public final class SystemCredentialProvider implements CredentialProvider {
    /** Key of the server client id in a Google ID option's data. */
    private static final String KEY_SERVER_CLIENT_ID =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID";

    public final Context context;

    public SystemCredentialProvider(Context context) {
        this.context = context;
    }

    /**
     * True only when the device has the credentials feature and its service.
     */
    public boolean isAvailableOnDevice() {
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CREDENTIALS)
                && this.context.getSystemService(CredentialManager.class) != null;
    }

    /**
     * Each option becomes a Google ID token option for its client id. The service answers on the
     * executor: the credential as an ApiResponse, an error as a FailureResult of the matching type.
     */
    @Override // credential.CredentialProvider
    public void onGetCredential(Context context, CredentialRequest request, CancellationSignal signal,
            Executor executor, final TaskSource callback) {
        GetCredentialRequest.Builder builder = new GetCredentialRequest.Builder(new Bundle());
        for (Object option : request.options) {
            Bundle data = new Bundle();
            data.putString(KEY_SERVER_CLIENT_ID, ((CredentialOption) option).clientId);
            builder.addCredentialOption(
                    new android.credentials.CredentialOption.Builder(ApiResponse.TYPE_GOOGLE_ID_TOKEN, data, data).build());
        }
        CredentialManager manager = context.getSystemService(CredentialManager.class);
        manager.getCredential(context, builder.build(), signal, executor,
                new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
                    @Override // android.os.OutcomeReceiver
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        callback.onSuccess(new ApiResponse(credential.getType(), credential.getData()));
                    }

                    @Override // android.os.OutcomeReceiver
                    public void onError(GetCredentialException error) {
                        callback.onFailure(new FailureResult(String.valueOf(error.getMessage()), typeOf(error.getType())));
                    }
                });
    }

    private static int typeOf(String errorType) {
        switch (errorType) {
            case GetCredentialException.TYPE_USER_CANCELED:
                return FailureResult.TYPE_CANCELED;
            case GetCredentialException.TYPE_NO_CREDENTIAL:
                return FailureResult.TYPE_NO_CREDENTIAL;
            case GetCredentialException.TYPE_INTERRUPTED:
                return FailureResult.TYPE_INTERRUPTED;
            default:
                return FailureResult.TYPE_UNKNOWN;
        }
    }
}
