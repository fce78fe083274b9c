package providers;

import sources.ValueSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Results gathered from sources. Until values is set, CredentialDispatcher kind 16 queues each
 * source in pending; afterwards it adds the source's value to values.
 */
public final class PendingResults {
    public List<Object> values;
    public final List<ValueSource> pending = new ArrayList<>();
}
