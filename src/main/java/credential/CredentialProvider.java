package credential;

import api.TaskSource;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * A source of credentials. The answer, a credential or a failure, reaches the callback on the
 * executor; a cancelled signal gets no answer.
 */
public interface CredentialProvider {
    void onGetCredential(Context context, CredentialRequest request, CancellationSignal signal, Executor executor,
            TaskSource callback);
}
