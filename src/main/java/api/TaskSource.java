package api;

import results.FailureResult;

/**
 * Receives the end of a credential request: a credential, some other result (an exception, a
 * failure or null for no value) or a failure.
 */
public interface TaskSource {
    void onSuccess(ApiResponse response);

    void onResult(Object result);

    void onFailure(FailureResult failure);
}
