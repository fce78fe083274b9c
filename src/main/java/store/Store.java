/*
 * An empty marker interface that declares no methods at all.
 */
package store;

public interface Store {
}
