package data;

/**
 * A file waiting to be saved with its name and MIME type (kind 4, from DownloadManager2.start).
 * get() gives the first held value.
 */
public final class IntentSpec {
    public final Object file;
    public final Object fileName;
    public final Object mimeType;
    public final int kind;

    public IntentSpec(Object file, Object fileName, Object mimeType, int kind) {
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.kind = kind;
    }

    public Object get() {
        return file;
    }
}
