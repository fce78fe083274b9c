package work;

import android.content.SharedPreferences;

import app.spark.ui.DownloadManager2;

import java.util.ArrayDeque;

/**
 * Kind 7, the only one: writes a DownloadManager2's topic queue back to its preferences.
 */
public final class Task implements Runnable {
    public final int kind;
    public final Object target;

    public Task(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DownloadManager2 manager = (DownloadManager2) this.target;
        ArrayDeque<String> queue = (ArrayDeque<String>) manager.queue;
        String separator = (String) manager.separator;
        synchronized (queue) {
            // Every item is followed by the separator, so create() reads back even a lone item.
            // An empty queue is stored as the empty string.
            StringBuilder stored = new StringBuilder();
            for (String item : queue) {
                stored.append(item).append(separator);
            }
            ((SharedPreferences) manager.storage).edit().putString((String) manager.key, stored.toString()).commit();
        }
    }
}
