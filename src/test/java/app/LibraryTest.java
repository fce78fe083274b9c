/*
 * Robolectric tests that drive CredentialDispatcher kinds and the helpers behind them, and check
 * results through return values, logs, looper state and shared preferences. Most tests build a
 * dispatcher for one target, payload and kind and run it at once on the test thread. The sign-in
 * test shares one SignInState with check(), which needs that field set first. Other tests cover
 * integer ranges, thread priority wrappers, the stored topic queue and the engine supplier.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.*;
import android.os.Process;
import api.*;
import app.credentials.CredentialDispatcher;
import app.range.IntRange;
import app.spark.ui.DownloadManager2;
import app.tasks.*;
import app.threading.*;
import async.*;
import com.melnono.spark.SparkLauncherActivity;
import completion.CompletionSink;
import engine.Engine;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import providers.*;
import results.*;
import signin.SignInState;
import work.TaskCompleter;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Set only in deliveriesReachSignInListener before check() reads it. check() fails with a null
     * state in any other test.
     */
    private SignInState state;

    /**
     * Copies any Iterable into a list so it can be compared with List.of. The Object parameter
     * lets ranges and raw queues be passed without generic casts.
     */
    private static List<Object> list(Object items) {
        List<Object> out = new ArrayList<>();
        ((Iterable<?>) items).forEach(out::add);
        return out;
    }

    /**
     * Runs the dispatcher on the calling thread, so its effects are visible to the next assertion.
     */
    private static void run(Object target, Object payload, int kind) {
        new CredentialDispatcher(target, payload, kind).run();
    }

    @Test
    public void ranges() {
        // The end bound is never passed. Steps of 3 from 0 stop at 9, because 12 would exceed 10,
        // and steps of -3 from 10 stop at 1.
        assertEquals(List.of(0, 3, 6, 9), list(new IntRange(0, 10, 3)));
        assertEquals(List.of(10, 7, 4, 1), list(new IntRange(10, 0, -3)));
        // Both ranges are empty because the start lies past the end for a positive step. Empty
        // ranges must be equal and hash alike whatever their bounds.
        IntRange empty = new IntRange(1, 0, 1), other = new IntRange(7, 3, 1);
        assertEquals(List.of(), list(empty));
        assertEquals(empty, other);
        assertEquals(empty.hashCode(), other.hashCode());
        for (int step : new int[]{0, Integer.MIN_VALUE}) {
            assertThrows(IllegalArgumentException.class, () -> new IntRange(0, 1, step));
        }
    }

    @Test
    public void threads() {
        int[] seen = {-1};
        // thread.run() runs the work on this very thread. Setting priority 10 first means the 0
        // seen inside proves the wrapper resets the priority itself.
        Process.setThreadPriority(10);
        var thread = new NamedThreadFactory("w").newThread(() -> seen[0] = Process.getThreadPriority(0));
        assertEquals("w", thread.getName());
        thread.run();
        assertEquals(0, seen[0]);
        // A RuntimeException from the wrapped work is swallowed, but an Error still escapes run().
        new PriorityRunnable(2, () -> { throw new IllegalStateException(); }).run();
        assertThrows(Error.class, new PriorityRunnable(2, () -> { throw new Error(); })::run);
    }

    @Test
    public void topicQueue() throws Exception {
        var prefs = RuntimeEnvironment.getApplication().getSharedPreferences("topics", 0);
        // The empty item between the two separators is dropped when read, so create() yields a
        // then b.
        prefs.edit().putString("topic_operation_queue", "a,,b,").commit();
        var executor = new ScheduledThreadPoolExecutor(1);
        var topics = DownloadManager2.create(prefs, executor);
        assertEquals(List.of("a", "b"), list(topics.queue));
        assertEquals("a", topics.peekNext());
        assertFalse(topics.removeItem("c"));
        // Removing an absent item schedules no write.
        assertEquals(0, executor.getTaskCount());
        assertTrue(topics.removeItem("a"));
        // Shutting down and awaiting termination waits for the write scheduled by the removal, so
        // a fresh create() reads back only b.
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(List.of("b"), list(DownloadManager2.create(prefs, executor).queue));
        // A stored value with no trailing separator reads back as an empty queue, so peekNext()
        // gives null.
        prefs.edit().putString("topic_operation_queue", "a").commit();
        assertNull(DownloadManager2.create(prefs, executor).peekNext());
    }

    @Test
    public void engineSupplier() {
        // Each get() builds a new Engine. The store comes from the shared IntentSpec, while the
        // executor, clock, logger and config factories are called again each time.
        store.Store store = new store.Store() {};
        var supplier = new DownloadManager2(Executors::newSingleThreadExecutor, () -> new time.Clock() {},
                new data.IntentSpec(store, null, null, 0), () -> new logging.Logger() {}, () -> new config.Config() {});
        Engine a = (Engine) supplier.get(), b = (Engine) supplier.get();
        assertSame(store, b.store);
        assertNotSame(a.executor, b.executor);
        assertNotSame(a.clock, b.clock);
        assertNotSame(a.logger, b.logger);
        assertNotSame(a.config, b.config);
    }

    private void check(Runnable delivery, String log) {
        // Sets inProgress to true and clears the logs first. The delivery must then reset
        // inProgress and log a message containing the given text.
        state.inProgress = true;
        ShadowLog.clear();
        delivery.run();
        assertFalse(state.inProgress);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains(log)));
    }

    @Test
    public void deliveriesReachSignInListener() {
        state = new SignInState(Robolectric.buildActivity(SparkLauncherActivity.class).create().get());
        var l = new listeners.TaskListener(6, state);
        // A direct executor keeps every delivery synchronous, so check() can assert right after
        // it.
        Executor now = Runnable::run;
        // One object acts as both session and client holder, giving the direct executor and the
        // listener l as its source.
        class Holder implements session.SessionHolder, client.ClientHolder {
            public Executor executor() { return now; }
            public TaskSource getSource() { return l; }
        }
        var h = new Holder();
        var ok = new ApiResponse("password", null);
        var fail = new base.FailedResult(new Exception());
        var canceled = new FailureResult("", 1);
        // Each row holds target, payload, dispatcher kind and expected log text. For example, a
        // FailureResult of type 1 logs canceled, type 2 logs no_provider, and an AuthResult logs
        // no_credential.
        Object[][] cases = {{l, null, 2, "no_credential"}, {l, ok, 3, "ID token"}, {h, fail, 4, "sign_in_failed"},
                {h, canceled, 5, "canceled"}, {h, ok, 6, "ID token"}, {h, ok, 7, "ID token"},
                {h, new AuthResult(), 8, "no_credential"}, {h, new FailureResult("", 2), 9, "no_provider"},
                {h, fail, 10, "sign_in_failed"}};
        for (Object[] c : cases) {
            check(() -> run(c[0], c[1], (int) c[2]), (String) c[3]);
        }
        // The same listener is reached through CompletionTask and ExecutorTask directly. A null
        // ExecutorTask payload logs that no provider data came back.
        check(() -> new CompletionTask(now, l, 1).call(), "no_credential");
        check(() -> new CompletionTask(h, ok, 2).call(), "ID token");
        check(() -> new CompletionTask(h, ok, 3).call(), "ID token");
        check(() -> new ExecutorTask(now, l, canceled, 0).call(), "canceled");
        check(() -> new ExecutorTask(now, l, ok, 1).call(), "ID token");
        check(() -> new ExecutorTask(now, l, null, 2).call(), "No provider data returned");
        check(new ResultDelivery(l, null, 0), "no credential: null");
    }

    @Test
    public void valueAndTaskKinds() {
        sources.ValueSource source = () -> "v";
        var provider = new ResultProvider();
        provider.callback = new support.PendingCallback();
        // Kind 15 stores the source object itself, not its get() value. A second run throws
        // IllegalStateException once the value is set.
        run(provider, source, 15);
        assertSame(source, provider.value);
        assertThrows(IllegalStateException.class, () -> run(provider, source, 15));
        var results = new PendingResults();
        // With values still null, kind 16 only queues the source. Once values exists, it appends
        // source.get(), which is v.
        run(results, source, 16);
        assertEquals(List.of(source), results.pending);
        results.values = new ArrayList<>();
        run(results, source, 16);
        assertEquals(List.of("v"), results.values);
        int[] seen = {0};
        // Kind 17 runs the payload at the ThreadConfig priority, so the work sees 10.
        run(new ThreadConfig(10, null), (Runnable) () -> seen[0] = Process.getThreadPriority(0), 17);
        assertEquals(10, seen[0]);
        TaskImpl task = new TaskImpl(), failing = new TaskImpl(), ran = new TaskImpl(), broken = new TaskImpl();
        // Kind 18 completes the task with a null result, stored as NULL_RESULT. The later late
        // completion does not replace it.
        run((Callable<?>) () -> null, new TaskCompleter(task), 18);
        run((Callable<?>) () -> "late", new TaskCompleter(task), 18);
        assertSame(futures.AtomicUpdater.NULL_RESULT, task.result);
        var error = new Exception();
        run((Callable<?>) () -> { throw error; }, new TaskCompleter(failing), 18);
        assertSame(error, failing.getException());
        // Kinds 99 and -1 both run the TaskRunner and complete the CompletionSink with its result
        // or thrown exception.
        run((routing.TaskRunner) () -> "r", new CompletionSink(ran), 99);
        assertEquals("r", ran.getResult());
        run((routing.TaskRunner) () -> { throw error; }, new CompletionSink(broken), -1);
        assertSame(error, broken.getException());
    }

    @Test
    public void platformKinds() {
        var service = Robolectric.setupService(
                com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService.class);
        // Kind 19 marks the scheduler service's job finished.
        run(service, null, 19);
        assertTrue(shadowOf(service).getIsJobFinished());
        Object[] got = {null};
        // Kind 20 hands the payload typeface to the callback.
        run((fonts.TypefaceCallback) t -> got[0] = t, Typeface.DEFAULT_BOLD, 20);
        assertSame(Typeface.DEFAULT_BOLD, got[0]);
        run(new androidx.profileinstaller.ProfileInstallerInitializer(), null, 11);
        // Kind 11 posts to the main looper about five seconds ahead, so the delay must fall
        // between 5000 and 6000 ms.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(delay >= 5000 && delay < 6000);
    }
}
