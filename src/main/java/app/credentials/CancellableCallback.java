/*
 * Wraps a cancellation signal, an executor and a task source as a ResultMapper. Its apply passes
 * all three, with its input, to CredentialProviderPlayServicesImpl.finishUnlessCancelled and
 * returns that call's result.
 */
package app.credentials;

import api.TaskSource;

import functions.ResultMapper;

import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import java.util.concurrent.Executor;

public final class CancellableCallback implements ResultMapper {
    public final TaskSource completer;
    public final Executor executor;
    public final CancellationSignal signal;

    public CancellableCallback(android.os.CancellationSignal cancellationSignal, Executor executor, TaskSource taskSource) {
        this.signal = cancellationSignal;
        this.executor = executor;
        this.completer = taskSource;
    }

    @Override // functions.ResultMapper
    public final Object apply(Object input) {
        // The input is cast to Void, so a non-null argument of any other type throws
        // ClassCastException before the call is made.
        return CredentialProviderPlayServicesImpl.finishUnlessCancelled(this.signal, this.executor, this.completer, (Void) input);
    }
}
