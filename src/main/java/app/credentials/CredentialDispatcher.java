/*
 * A single Runnable that does one of many small jobs, chosen by the kind given to its constructor.
 * Those jobs include delivering credential results to task listeners, scheduling startup work,
 * updating the app-update UI, starting a document-save picker, settling result providers, applying
 * thread settings, completing tasks from callables, and fetching a messaging token. Each branch
 * casts target and payload to the types it expects, so a kind paired with the wrong objects throws
 * ClassCastException when run() executes.
 */
package app.credentials;

import api.ApiResponse;
import api.TaskSource;

import results.AuthResult;
import results.FailureResult;

import base.FailedResult;

import startup.AsyncHandlers;
import startup.ContextRunnable;

import data.IntentSpec;
import support.PendingCallback;

import completion.CompletionSink;

import android.app.job.JobParameters;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.spark.ui.AppUpdater;
import app.spark.ui.DownloadManager2;

import com.melnono.spark.R;
import com.melnono.spark.SparkLauncherActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessaging;

import providers.PendingResults;
import providers.ResultProvider;

import async.TaskImpl;
import async.ThreadConfig;

import fonts.TypefaceCallback;

import session.SessionHolder;
import client.ClientHolder;

import futures.AtomicUpdater;

import sources.ValueSource;

import java.io.File;
import java.util.Random;
import java.util.concurrent.Callable;

import listeners.TaskListener;

import routing.IntentRouter;
import routing.TaskRunner;

import work.TaskCompleter;

public final class CredentialDispatcher implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object target;

    /**
     * The kind must match the types of target and payload. Any kind above 22 falls to the default
     * branch, which treats them as a TaskRunner and a CompletionSink.
     */
    public CredentialDispatcher(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kinds 0 and 1 hand a failed result or an exception to static delivery methods on
            // CredentialProviderPlayServicesImpl.
            case 0:
                CredentialProviderPlayServicesImpl.deliverFailure((TaskSource) this.target, (FailedResult) this.payload);
                return;
            case 1:
                CredentialProviderPlayServicesImpl.deliverException((TaskSource) this.target, (Exception) this.payload);
                return;
            // Kinds 2 and 3 call the listener directly. Kinds 4 to 6 reach it through
            // SessionHolder.getSource(), and kinds 7 to 10 through ClientHolder.getSource().
            case 2:
                ((TaskListener) this.target).onResult(this.payload);
                return;
            case 3:
                ((TaskListener) this.target).onSuccess((ApiResponse) this.payload);
                return;
            // For a FailedResult payload, only its wrapped exception is passed on, not the result
            // object itself.
            case 4:
                ((TaskListener) ((SessionHolder) this.target).getSource()).onResult(((FailedResult) this.payload).exception);
                return;
            case 5:
                ((TaskListener) ((SessionHolder) this.target).getSource()).onResult((FailureResult) this.payload);
                return;
            case 6:
                ((TaskListener) ((SessionHolder) this.target).getSource()).onSuccess((ApiResponse) this.payload);
                return;
            case 7:
                ((TaskListener) ((ClientHolder) this.target).getSource()).onSuccess((ApiResponse) this.payload);
                return;
            case 8:
                ((TaskListener) ((ClientHolder) this.target).getSource()).onResult((AuthResult) this.payload);
                return;
            case 9:
                ((TaskListener) ((ClientHolder) this.target).getSource()).onResult((FailureResult) this.payload);
                return;
            case 10:
                ((TaskListener) ((ClientHolder) this.target).getSource()).onResult(((FailedResult) this.payload).exception);
                return;
            // The getClass() call has no effect except to throw NullPointerException when the
            // target is null. The target is otherwise unused here.
            case 11:
                ((ProfileInstallerInitializer) this.target).getClass();
                // From API 28 the handler comes from AsyncHandlers.createAsync on the main looper.
                // On older versions a plain Handler on the main looper is used.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Runs the context task after a random delay of 5 to 6 seconds.
                handler.postDelayed(new ContextRunnable((Context) this.payload, 0), new Random().nextInt(1000) + 5000);
                return;
            // Each view is null-checked on its own before it is updated, so promptInstall is still
            // reached with the downloaded file even if some views are gone.
            case 12:
                AppUpdater appUpdater = (AppUpdater) this.target;
                TextView statusText = appUpdater.statusText;
                if (statusText != null) {
                    statusText.setText(R.string.update_downloaded);
                }
                ProgressBar progressBar = appUpdater.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(100);
                }
                TextView actionButton = appUpdater.actionButton;
                if (actionButton != null) {
                    actionButton.setText(R.string.update_opening_installer);
                    appUpdater.actionButton.setEnabled(false);
                }
                appUpdater.promptInstall((File) this.payload);
                return;
            // Once the updater is released, the payload runnable is dropped instead of run.
            case 13:
                AppUpdater updater = (AppUpdater) this.target;
                if (updater.released) {
                    return;
                }
                ((Runnable) this.payload).run();
                return;
            case 14:
                // The whole step holds the download manager's lock, so pendingSave is set before
                // the picker starts and is cleared under the same lock if no activity can handle
                // the intent. The spec supplies both the MIME type and the suggested title.
                DownloadManager2 downloadManager = (DownloadManager2) this.target;
                IntentSpec intentSpec = (IntentSpec) this.payload;
                synchronized (downloadManager) {
                    downloadManager.pendingSave = intentSpec;
                    Intent documentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType((String) intentSpec.mimeType);
                    documentIntent.putExtra(Intent.EXTRA_TITLE, (String) intentSpec.fileName);
                    try {
                        ((SparkLauncherActivity) downloadManager.activity).startActivityForResult(documentIntent,
                                SparkLauncherActivity.DOWNLOAD_SAVE_REQUEST);
                    } catch (ActivityNotFoundException e) {
                        Log.w("SparkLauncher", "No document provider available", e);
                        // With no document provider, the stored spec is cleared, its file deleted
                        // and a long toast is shown instead of leaving the request pending.
                        downloadManager.pendingSave = null;
                        ((File) intentSpec.file).delete();
                        Toast.makeText((SparkLauncherActivity) downloadManager.activity,
                                R.string.download_no_document_provider, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            // A value may be provided only once: any value other than UNSET throws. The check
            // happens outside the lock, and the lock then covers taking and clearing the callback
            // and storing the value.
            case 15:
                ResultProvider resultProvider = (ResultProvider) this.target;
                ValueSource valueSource = (ValueSource) this.payload;
                if (resultProvider.value != ResultProvider.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                PendingCallback pendingCallback;
                synchronized (resultProvider) {
                    pendingCallback = resultProvider.callback;
                    resultProvider.callback = null;
                    resultProvider.value = valueSource;
                }
                // Here getClass() only throws NullPointerException when no callback was pending,
                // and the value is already stored by then.
                pendingCallback.getClass();
                return;
            // While values is null, the source is queued in pending; once values exists, the
            // source is read at once and its result added. The lock keeps the null check and the
            // add together.
            case 16:
                PendingResults pendingResults = (PendingResults) this.target;
                ValueSource pendingSource = (ValueSource) this.payload;
                synchronized (pendingResults) {
                    if (pendingResults.values == null) {
                        pendingResults.pending.add(pendingSource);
                    } else {
                        pendingResults.values.add(pendingSource.get());
                    }
                }
                return;
            // Priority and, when present, the StrictMode policy are set on the current thread
            // before the runnable runs, so it runs under them. A null policy leaves the thread's
            // existing policy in place.
            case 17:
                ThreadConfig threadConfig = (ThreadConfig) this.target;
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.policy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) this.payload).run();
                return;
            // The callable's result is stored in the task only if its slot is still null, checked
            // by compareAndSet. A null result is swapped for NULL_RESULT first, so the stored
            // value is never the null that means unset. If another value got there first, this
            // result is dropped and dispatch is skipped. Any exception in the try, including from
            // call(), goes to setException.
            case 18:
                Callable callable = (Callable) this.target;
                TaskCompleter taskCompleter = (TaskCompleter) this.payload;
                try {
                    Object result = callable.call();
                    TaskImpl taskImpl = (TaskImpl) taskCompleter.task;
                    taskImpl.getClass();
                    if (result == null) {
                        result = AtomicUpdater.NULL_RESULT;
                    }
                    if (AtomicUpdater.UPDATER.compareAndSet(taskImpl, null, result)) {
                        AtomicUpdater.dispatch(taskImpl);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    taskCompleter.setException(e);
                    return;
                }
            // Passing false to jobFinished tells the JobScheduler not to reschedule the job.
            case 19:
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.payload, false);
                return;
            case 20:
                ((TypefaceCallback) this.target).deliver((Typeface) this.payload);
                return;
            // The router instance is only null-checked through getClass(), and the intent goes to
            // the static handleIntent.
            case 21:
                Intent intent = (Intent) this.payload;
                ((IntentRouter) this.target).getClass();
                IntentRouter.handleIntent(intent);
                return;
            case 22:
                // blockingGetToken waits for the token on the calling thread.
                CompletionSink messagingSink = (CompletionSink) this.payload;
                FirebaseMessaging messaging = (FirebaseMessaging) this.target;
                try {
                    // Completes the sink with the token. Any exception fails the sink's source
                    // instead.
                    messagingSink.complete(messaging.blockingGetToken());
                    return;
                } catch (Exception e) {
                    messagingSink.source.fail(e);
                    return;
                }
            default:
                // This uses the same completion pattern as kind 22, but with the TaskRunner's
                // call() result.
                CompletionSink runnerSink = (CompletionSink) this.payload;
                TaskRunner taskRunner = (TaskRunner) this.target;
                try {
                    runnerSink.complete(taskRunner.call());
                    return;
                } catch (Exception e) {
                    runnerSink.source.fail(e);
                    return;
                }
        }
    }
}
