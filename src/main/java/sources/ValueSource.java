package sources;

/**
 * Gives its value when asked.
 */
public interface ValueSource {
    Object get();
}
