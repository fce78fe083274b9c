/*
 * A Computation whose kind picks one completion action, and every action returns
 * UnitValue.INSTANCE. The actions are: passing a failed result's exception to a ResultMapper;
 * running a TaskNotifier of kind 7 on an executor; or posting a CredentialDispatcher on a
 * SessionHolder's or ClientHolder's executor. Those dispatchers then call onSuccess with the
 * ApiResponse on the holder's source.
 */
package app.tasks;

import values.UnitValue;

import api.ApiResponse;
import api.TaskSource;

import functions.Computation;
import functions.ResultMapper;

import base.FailedResult;

import session.SessionHolder;
import client.ClientHolder;

import app.credentials.CredentialDispatcher;
import credentials.TaskNotifier;

import java.util.concurrent.Executor;

public final class CompletionTask implements Computation {
    public final Object target;
    public final Object value;
    public final int kind;

    public CompletionTask(Object target, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override // functions.Computation
    public final Object call() {
        switch (this.kind) {
            case 0:
                Exception exception = ((FailedResult) this.value).exception;
                ((ResultMapper) this.target).apply(exception);
                return UnitValue.INSTANCE;
            case 1:
                Executor executor = (Executor) this.target;
                TaskNotifier taskNotifier = new TaskNotifier((TaskSource) this.value, 7);
                executor.execute(taskNotifier);
                return UnitValue.INSTANCE;
            case 2:
                SessionHolder sessionHolder = (SessionHolder) this.target;
                sessionHolder.executor().execute(new CredentialDispatcher(sessionHolder, (ApiResponse) this.value, 6));
                return UnitValue.INSTANCE;
            // Any kind other than 0, 1 or 2 takes this ClientHolder branch.
            default:
                ClientHolder clientHolder = (ClientHolder) this.target;
                clientHolder.executor().execute(new CredentialDispatcher(clientHolder, (ApiResponse) this.value, 7));
                return UnitValue.INSTANCE;
        }
    }
}
