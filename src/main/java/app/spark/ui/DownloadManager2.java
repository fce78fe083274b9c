/*
 * Plays three roles depending on which constructor built it. As a Supplier, it turns five
 * providers into a new Engine on each get(). With an activity, it holds at most one temporary
 * download: start() opens a cache file and a stream, the stream is written through the separator
 * field, and finish() with the same id closes it and posts a CredentialDispatcher carrying the
 * IntentSpec to the UI thread. With preferences and an executor, create() loads a comma-separated
 * string queue that peekNext() and removeItem() read under the deque's own lock.
 */
package app.spark.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.credentials.CredentialDispatcher;
import com.melnono.spark.SparkLauncherActivity;
import config.Config;
import data.IntentSpec;
import engine.Engine;
import inject.Provider;
import logging.Logger;
import store.Store;
import supply.Supplier;
import time.Clock;
import work.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The fields mean different things for each constructor. With providers they feed get(). With an
 * activity they hold the temporary download: key is the id, storage the File, separator the stream
 * and queue the IntentSpec, and pendingSave holds a finished download until its save location is
 * picked. With preferences they hold a persisted string queue.
 */
public final class DownloadManager2 implements Supplier {
	public Object storage;
	/**
	 * Final and set by every constructor: the config provider, the activity, or the
	 * ScheduledThreadPoolExecutor, matching the casts used by each role.
	 */
	public final Object activity;

	public Object key;
	public Object separator;
	public Object queue;
	public IntentSpec pendingSave;




	/**
	 * Each provider goes into the slot that get() reads back: executor in key, clock in storage,
	 * store spec in separator, logger in queue and config in activity.
	 */
	public DownloadManager2(final Provider executorProvider, final Provider clockProvider,
							final IntentSpec storeProvider, final Provider loggerProvider,
							final Provider configProvider) {
		this.key = executorProvider;
		this.storage = clockProvider;
		this.separator = storeProvider;
		this.queue = loggerProvider;
		this.activity = configProvider;
	}

	/**
	 * The other fields stay null, so reset() and finish() find no download until start() runs.
	 */
	public DownloadManager2(final SparkLauncherActivity activity) {
		this.activity = activity;
	}

	/**
	 * Close errors are ignored so the temporary files are still deleted. Both the temp file and
	 * the IntentSpec's file are removed. A finished download in pendingSave is kept for its save.
	 */
	public synchronized void reset() {
		final var currentOutput = (FileOutputStream) separator;
		if (currentOutput != null)
			try {
				currentOutput.close();
			} catch (final IOException ignored) {
			}
		separator = null;
		// Clearing the id makes a later finish() for the old download fail the equals check and
		// return.
		key = null;
		final var currentFile = (File) storage;
		if (currentFile != null) currentFile.delete();
		storage = null;
		final var currentDownload = (IntentSpec) queue;
		if (currentDownload != null) ((File) currentDownload.file).delete();
		queue = null;
	}

	public synchronized void finish(final String downloadId) {
		// Ids that don't match the current download are ignored, such as a finish for an id
		// already replaced by a newer start(); downloadId must not be null because equals is
		// called on it.
		if (!downloadId.equals(key)) return;
		final var currentOutput = (FileOutputStream) separator;
		final var currentDownload = (IntentSpec) queue;
		// A null stream or spec means start() failed or reset() already ran, so there is nothing
		// to hand on.
		if (currentOutput == null || currentDownload == null) return;
		try {
			currentOutput.close();
			// Fields are cleared only after close succeeds, and the temp file is kept because the
			// IntentSpec still points at it for the save.
			separator = null;
			key = null;
			storage = null;
			queue = null;
			((SparkLauncherActivity) activity).runOnUiThread(
					new CredentialDispatcher(this, currentDownload, 14));
		} catch (final IOException error) {
			Log.w("SparkLauncher", "Could not finish temporary download", error);
			// If close fails, separator is still set, so reset() tries the close again, ignores
			// its error and deletes both files.
			reset();
		}
	}

	/**
	 * Returns the head without removing it, or null if the queue is empty.
	 */
	public String peekNext() {
		synchronized ((ArrayDeque<?>) queue) {
			return ((ArrayDeque<String>) queue).peek();
		}
	}

	public boolean removeItem(final Object item) {
		synchronized ((ArrayDeque<?>) queue) {
			// ArrayDeque.remove drops only the first equal element; only a real removal submits
			// the Task to the executor.
			final boolean outcome = ((ArrayDeque<String>) queue).remove(item);
			if (outcome) {
				((ScheduledThreadPoolExecutor) activity).execute(new Task(7, this));
			}
			return outcome;
		}
	}

	public synchronized void start(final String downloadId, final String filename, final String mimeType) {
		// The current download is left untouched for a rejected id, for example an empty one or
		// one of 129 characters.
		if (downloadId.isEmpty() || downloadId.length() > 128) return;
		// Discards any unfinished download first, so only one temp file and stream exist at a
		// time.
		reset();
		try {
			key = downloadId;
			storage = File.createTempFile("spark-download-", ".tmp",
					((SparkLauncherActivity) activity).getCacheDir());
			separator = new FileOutputStream((File) storage);
			// The MIME type is kept only if it is a bare type/subtype: "text/plain" passes, while
			// "text/html; charset=utf-8" fails on the semicolon and space, and null becomes
			// "application/octet-stream".
			queue = new IntentSpec((File) storage, SparkLauncherActivity.sanitizeFileName(filename),
					mimeType == null || !mimeType.matches("[\\w.+-]+/[\\w.+-]+") ?
					"application/octet-stream" : mimeType, 4);
		} catch (final IOException error) {
			Log.w("SparkLauncher", "Could not create temporary download", error);
			// Deletes any temp file already created and clears the id, so a finish for this
			// download returns early.
			reset();
		}
	}

	public DownloadManager2(final SharedPreferences storage,
							final ScheduledThreadPoolExecutor activity) {
		this.queue = new ArrayDeque<>();
		this.storage = storage;
		// key names the preference that stores the queue, and separator splits its items.
		this.key = "topic_operation_queue";
		this.separator = ",";
		this.activity = activity;
	}

	public static DownloadManager2 create(
			final SharedPreferences sharedPreferences,
			final ScheduledThreadPoolExecutor executor) {
		final var instance = new DownloadManager2(sharedPreferences, executor);
		synchronized ((ArrayDeque<?>) instance.queue) {
			((ArrayDeque<String>) instance.queue).clear();
			final String queue = ((SharedPreferences) instance.storage).getString(
					(String) instance.key, "");
			// A stored string with no comma loads nothing, so "a" gives an empty queue while "a,"
			// gives [a].
			if (!TextUtils.isEmpty(queue) && queue.contains((String) instance.separator)) {
				// A limit of -1 keeps trailing empty strings, and the loop below skips them:
				// "a,,b," splits to [a, "", b, ""] and loads [a, b].
				final String[] items = queue.split((String) instance.separator, -1);
				if (items.length == 0) {
					Log.e("FirebaseMessaging",
							"Corrupted queue. Please check the queue contents and item separator provided");
				}
				for (final String item : items) {
					if (!TextUtils.isEmpty(item)) {
						((ArrayDeque<String>) instance.queue).add(item);
					}
				}
			}
		}
		return instance;
	}

	@Override
	public Object get() {
		// Every call asks each provider again and builds a fresh Engine, so nothing is cached
		// between calls.
		final var executor = (Executor) ((Provider) key).get();
		final var clock = (Clock) ((Provider) storage).get();
		final var store = (Store) ((IntentSpec) separator).get();
		final var logger = (Logger) ((Provider) queue).get();
		final var config = (Config) ((Provider) activity).get();
		return new Engine(executor, clock, store, logger, config);
	}
}
