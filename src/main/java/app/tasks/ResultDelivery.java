/*
 * A Runnable that hands a VoidResult to the task source's listener through onResult.
 */
package app.tasks;

import api.TaskSource;

import results.FailureResult;
import results.VoidResult;

import listeners.TaskListener;

public final class ResultDelivery implements Runnable {
    public final TaskSource callback;
    public final VoidResult result;
    public final int kind;

    public ResultDelivery(TaskSource taskSource, VoidResult voidResult, int kind) {
        this.kind = kind;
        this.callback = taskSource;
        this.result = voidResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((TaskListener) this.callback).onResult(this.result);
                return;
            // Any kind other than 0 turns a null result into a FailureResult with code 3, so the
            // listener never gets null. Kind 0 passes the result as it is, null included.
            default:
                VoidResult voidResult = this.result;
                if (voidResult == null) {
                    voidResult = new FailureResult("No provider data returned", 3);
                }
                ((TaskListener) this.callback).onResult(voidResult);
                return;
        }
    }
}
