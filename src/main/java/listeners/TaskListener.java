package listeners;

import api.ApiResponse;
import api.TaskSource;

import results.FailureResult;

import signin.SignInState;

import android.util.Log;

import com.melnono.spark.SparkLauncherActivity;

/**
 * Receives the end of a credential request. Kind 6, the page's Google sign-in, is the only kind:
 * the target is its SignInState, and the ID token or a short error code goes to the page.
 */
public final class TaskListener implements TaskSource {
    public final int kind;
    public final Object target;

    public TaskListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // api.TaskSource
    public final void onSuccess(ApiResponse response) {
        String idToken = response.idToken();
        if (idToken == null) {
            Log.w("SparkLauncher", "Google sign-in returned a credential without an ID token: " + response.type);
            finish(null, "no_id_token");
        } else {
            finish(idToken, null);
        }
    }

    /**
     * A credential goes to onSuccess and a failure to onFailure. An exception ends the sign-in as
     * "sign_in_failed"; null (no value) and any other result as "no_credential".
     */
    @Override // api.TaskSource
    public final void onResult(Object result) {
        if (result instanceof ApiResponse) {
            onSuccess((ApiResponse) result);
        } else if (result instanceof FailureResult) {
            onFailure((FailureResult) result);
        } else if (result instanceof Throwable) {
            Log.w("SparkLauncher", "Google sign-in failed", (Throwable) result);
            finish(null, "sign_in_failed");
        } else {
            Log.w("SparkLauncher", "Google sign-in returned no credential: " + result);
            finish(null, "no_credential");
        }
    }

    @Override // api.TaskSource
    public final void onFailure(FailureResult failure) {
        Log.w("SparkLauncher", "Google sign-in failed (type " + failure.type + "): " + failure.message);
        String error;
        switch (failure.type) {
            case FailureResult.TYPE_CANCELED:
                error = "canceled";
                break;
            case FailureResult.TYPE_NO_PROVIDER:
                error = "no_provider";
                break;
            case FailureResult.TYPE_NO_CREDENTIAL:
                error = "no_credential";
                break;
            case FailureResult.TYPE_INTERRUPTED:
                error = "interrupted";
                break;
            default:
                error = "sign_in_failed";
                break;
        }
        finish(null, error);
    }

    /**
     * Clears the request first, so the page may start another one as soon as it hears the result.
     */
    private void finish(String idToken, String error) {
        SignInState state = (SignInState) this.target;
        state.inProgress = false;
        SparkLauncherActivity.dispatchGoogleSignInResult(state.activity, idToken, error);
    }
}
