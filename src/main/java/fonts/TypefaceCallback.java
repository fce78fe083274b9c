package fonts;

import android.graphics.Typeface;

/**
 * Receives a loaded typeface.
 */
public interface TypefaceCallback {
    void deliver(Typeface typeface);
}
