/*
 * Runnable whose kind picks one of two jobs. Kind 0 copies a finished temp download into a content
 * URI through the activity's ContentResolver, deletes the temp file and posts a result toast. Any
 * other kind passes an Intent to an IntentHandler and then completes a CompletionSink.
 */
package app.spark.ui;

import android.util.Log;

import com.melnono.spark.SparkLauncherActivity;
import completion.CompletionSink;
import data.IntentSpec;
import intents.IntentHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DownloadSaveTask implements Runnable {

    public final int kind;
    public final Object manager;
    public final Object payload;
    public final Object extra;

    public DownloadSaveTask(final Object manager, final Object payload, final Object extra, final int kind) {
        this.kind = kind;
        this.manager = manager;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0 -> {
                final var download = (IntentSpec) payload;
                final var uri = (android.net.Uri) extra;
                final var downloads = (DownloadManager2) manager;
                final var activity = (SparkLauncherActivity) downloads.activity;
                var saved = false;
                // The nested try-with-resources closes output before input, and any IOException
                // from opening, reading or writing is logged while saved stays false.
                try (var input = new FileInputStream((File) download.file)) {
                    try (var output = activity.getContentResolver().openOutputStream(uri)) {
                        // openOutputStream can return null, and that case is treated like any
                        // other I/O failure.
                        if (output == null) throw new IOException("Could not open destination");
                        // Copies in 32 KiB blocks until read returns -1, writing only the bytes
                        // actually read.
                        final var buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        saved = true;
                    }
                } catch (final IOException error) {
                    Log.w("SparkLauncher", "Could not save download", error);
                } finally {
                    ((File) download.file).delete();
                }
                activity.runOnUiThread(new DownloadResultToast(downloads, saved));
            }
            default -> {
                final var intent = (android.content.Intent) payload;
                final var completion = (CompletionSink) extra;
                final var handler = (IntentHandler) manager;
                try {
                    handler.handle(intent);
                } finally {
                    // The sink is completed with null even when handle throws, and that exception
                    // still propagates afterwards.
                    completion.complete(null);
                }
            }
        }
    }
}
