package collection;

import java.util.HashMap;

/** The String map of a push message's data. */
public final class CompactMap extends HashMap<String, String> {
    public CompactMap(int capacity) {
        super(capacity);
    }
}
