/*
 * Stand-in for androidx.credentials.playservices.CredentialProviderPlayServicesImpl (AndroidX
 * Credentials Play services provider) and the Google sign-in service behind it: Google's servers
 * are not rebuilt, so it signs the device's one account in itself and answers a Google ID option
 * with an unsigned, JWT-shaped ID token issued to the request's client id.
 */
package androidx.credentials.playservices;

import api.ApiResponse;
import api.TaskSource;

import app.credentials.CancellationUtils;
import app.credentials.CredentialDispatcher;
import app.tasks.CompletionTask;
import app.tasks.ExecutorTask;
import app.tasks.ResultDelivery;

import base.FailedResult;

import checks.Preconditions;

import credential.CredentialProvider;
import credential.CredentialRequest;

import options.CredentialOption;

import results.FailureResult;

import session.SessionHolder;

import values.UnitValue;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    /** The subject of the stand-in's one account, fixed for the life of the process. */
    private static final String SUBJECT = new BigInteger(68, new SecureRandom()).toString();

    public final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        Preconditions.checkParameter(context, "context");
        this.context = context;
    }

    /**
     * A cancelled signal gets no answer. A request without a Google ID option fails with
     * "no credential"; otherwise the first option's client id gets an ID token, delivered on the
     * executor through the request's session.
     */
    @Override // credential.CredentialProvider
    public void onGetCredential(Context context, CredentialRequest request, CancellationSignal signal,
            Executor executor, TaskSource callback) {
        if (CancellationUtils.isCancelled(signal)) {
            return;
        }
        if (!CancellationUtils.hasCredentialOption(request)) {
            new ExecutorTask(executor, callback, new FailureResult("No Google ID option in the request",
                    FailureResult.TYPE_NO_CREDENTIAL), 2).call();
            return;
        }
        CredentialOption option = null;
        for (Object candidate : request.options) {
            if (candidate instanceof CredentialOption) {
                option = (CredentialOption) candidate;
                break;
            }
        }
        Bundle data = new Bundle();
        try {
            data.putString(ApiResponse.KEY_ID_TOKEN, idToken(option.clientId));
        } catch (JSONException e) {
            executor.execute(new CredentialDispatcher(callback, e, 1));
            return;
        }
        new CompletionTask(new Session(executor, callback), new ApiResponse(ApiResponse.TYPE_GOOGLE_ID_TOKEN, data), 2)
                .call();
    }

    /**
     * header.payload. with no signature: issued by Google's accounts to the client id, for the
     * stand-in's account, valid for an hour from now.
     */
    private static String idToken(String clientId) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", clientId)
                .put("azp", clientId)
                .put("sub", SUBJECT)
                .put("iat", now)
                .put("exp", now + 3600);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * The Void step of a flow (CancellableCallback): unless cancelled, the callback hears on the
     * executor that the flow finished with no value.
     */
    public static Object finishUnlessCancelled(CancellationSignal signal, Executor executor,
            TaskSource callback, Void input) {
        if (CancellationUtils.isCancelled(signal)) {
            return UnitValue.INSTANCE;
        }
        return new CompletionTask(executor, callback, 1).call();
    }

    /**
     * A failed service task (dispatcher kind 0, already on the executor): the callback gets a
     * FailureResult carrying the exception's message.
     */
    public static void deliverFailure(TaskSource callback, FailedResult result) {
        Exception exception = result.exception;
        int type = exception instanceof InterruptedException ? FailureResult.TYPE_INTERRUPTED : FailureResult.TYPE_UNKNOWN;
        new ResultDelivery(callback, new FailureResult(String.valueOf(exception.getMessage()), type), 1).run();
    }

    /**
     * An exception from the service (dispatcher kind 1), delivered as a failed task.
     */
    public static void deliverException(TaskSource callback, Exception exception) {
        deliverFailure(callback, new FailedResult(exception));
    }

    /**
     * A request in progress: the answer goes on its executor to its callback.
     */
    private static final class Session implements SessionHolder {
        private final Executor executor;
        private final TaskSource source;

        Session(Executor executor, TaskSource source) {
            this.executor = executor;
            this.source = source;
        }

        @Override // session.SessionHolder
        public Executor executor() {
            return this.executor;
        }

        @Override // session.SessionHolder
        public TaskSource getSource() {
            return this.source;
        }
    }
}
