/*
 * A Computation that posts one delivery to its executor and returns UnitValue.INSTANCE. Kind 0
 * sends the payload to the task source's onResult and kind 1 sends an ApiResponse to its
 * onSuccess, both through CredentialDispatcher. Any other kind posts a ResultDelivery.
 */
package app.tasks;

import values.UnitValue;

import api.ApiResponse;
import api.TaskSource;

import results.VoidResult;

import functions.Computation;

import app.credentials.CredentialDispatcher;

import java.util.concurrent.Executor;

public final class ExecutorTask implements Computation {
    public final TaskSource completer;
    public final Executor executor;
    public final int kind;
    public final Object payload;

    public ExecutorTask(Executor executor, TaskSource taskSource, Object payload, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.completer = taskSource;
        this.payload = payload;
    }

    @Override // functions.Computation
    public final Object call() {
        switch (this.kind) {
            case 0:
                this.executor.execute(new CredentialDispatcher(this.completer, this.payload, 2));
                return UnitValue.INSTANCE;
            case 1:
                this.executor.execute(new CredentialDispatcher(this.completer, (ApiResponse) this.payload, 3));
                return UnitValue.INSTANCE;
            default:
                // ResultDelivery kind 1 replaces a null VoidResult with a FailureResult, so the
                // listener on this path never receives null.
                this.executor.execute(new ResultDelivery(this.completer, (VoidResult) this.payload, 1));
                return UnitValue.INSTANCE;
        }
    }
}
