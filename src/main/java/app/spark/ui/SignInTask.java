/*
 * Runnable whose kind picks one of two jobs. Kind 0 starts a Credential Manager sign-in for the
 * client ID in text: it rejects duplicates and bad IDs, builds a request with one
 * CredentialOption, picks a main-thread executor and a provider, and hands a TaskListener(6,
 * state) to the provider for the result. Any other kind parses text as a colour and applies it to
 * the status bar. The inProgress flag on the shared SignInState, set here, is what turns away a
 * second request.
 */
package app.spark.ui;

import signin.SignInState;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import checks.Preconditions;
import com.melnono.spark.SparkLauncherActivity;
import compat.MainExecutor;
import credential.CredentialProvider;
import credential.CredentialRequest;
import credential.SystemCredentialProvider;
import results.FailureResult;
import execution.HandlerExecutor;
import listeners.TaskListener;
import options.CredentialOption;
import providers.ProviderFactory;
import util.CredentialUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class SignInTask implements Runnable {

    public final int kind;
    public final SignInState state;
    public final String text;

    public SignInTask(final SignInState state, final String text, final int kind) {
        this.kind = kind;
        this.state = state;
        this.text = text;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0 -> {
                // A null text becomes empty, so it is rejected as an invalid client ID rather than
                // throwing.
                final String clientId = text == null ? "" : text.trim();
                // The duplicate check runs before validation, so while a request is in progress
                // even a bad ID is only logged and no result is dispatched.
                if (state.inProgress) {
                    Log.w("SparkLauncher", "Ignored duplicate Google sign-in request");
                } else if (clientId.isEmpty() || clientId.length() > 512) {
                    Log.w("SparkLauncher", "Rejected Google sign-in request with invalid client ID");
                    SparkLauncherActivity.dispatchGoogleSignInResult(
                            state.activity, null, "invalid_client_id");
                } else {
                    final var activity = state.activity;
                    // Set before a provider is chosen, so any kind 0 run after this point is
                    // ignored.
                    state.inProgress = true;
                    final CredentialOption googleIdOption = new CredentialOption(clientId);
                    final ArrayList<CredentialOption> options = new ArrayList<>();
                    options.add(googleIdOption);
                    final List credentialOptions = CredentialUtils.toList(options);
                    CredentialRequest credentialRequest = new CredentialRequest(credentialOptions);
                    Log.i("SparkLauncher", "Starting Credential Manager Google sign-in");
                    Preconditions.checkParameter(activity, "context");
                    CancellationSignal signal = new CancellationSignal();
                    Executor executor;
                    // API 28 and later get the main executor directly; older versions wrap a
                    // Handler on the main looper in a HandlerExecutor.
                    if (Build.VERSION.SDK_INT >= 28) {
                        executor = MainExecutor.create(activity);
                    } else {
                        Looper mainLooper = activity.getMainLooper();
                        Handler handler = new Handler(mainLooper);
                        executor = new HandlerExecutor(handler, 0);
                    }
                    // The same listener receives the provider's result or the failure below, so
                    // the outcome arrives in one place either way.
                    TaskListener listener = new TaskListener(6, state);
                    Preconditions.checkParameter(executor, "executor");
                    Preconditions.checkParameter(activity, "context");
                    ProviderFactory factory = new ProviderFactory();
                    // The factory needs the context before createProvider or the device checks
                    // below can use it.
                    factory.context = activity;
                    CredentialProvider provider = null;
                    if (credentialRequest.equals("androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL")) {
                        provider = factory.createProvider();
                    } else {
                        Context context = factory.context;
                        Preconditions.checkParameter(context, "ctx");
                        // TV and automotive devices always use the factory's provider
                        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
                            // On API 34 and later, the system provider is preferred when available
                            // on the device, and the factory's provider is the fallback.
                            if (Build.VERSION.SDK_INT >= 34) {
                                final SystemCredentialProvider systemProvider = new SystemCredentialProvider(context);
                                if (systemProvider.isAvailableOnDevice()) {
                                    provider = systemProvider;
                                }
                                if (provider == null) {
                                    provider = factory.createProvider();
                                }
                            } else if (Build.VERSION.SDK_INT <= 33) {
                                provider = factory.createProvider();
                            }
                        } else {
                            provider = factory.createProvider();
                        }
                    }
                    if (provider == null) {
                        // With no provider at all, a failure with code 2 goes straight to the
                        // listener instead of starting a request.
                        listener.onFailure(new FailureResult("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", 2));
                    } else {
                        provider.onGetCredential(activity, credentialRequest, signal, executor, listener);
                    }
                }
            }
            // For example, text "#1A73E8" or "red" is parsed to a packed colour int and passed to
            // the activity.
            default -> {
                final var activity = state.activity;
                try {
                    // parseColor throws IllegalArgumentException for unknown colour strings and
                    // StringIndexOutOfBoundsException for an empty one. The error is logged and the
                    // status bar is left unchanged.
                    activity.applyStatusBarColor(android.graphics.Color.parseColor(text));
                } catch (final IllegalArgumentException | StringIndexOutOfBoundsException error) {
                    Log.w("SparkLauncher", "Ignored invalid theme color", error);
                }
            }
        }
    }
}
