/*
 * An empty marker interface that declares no methods at all.
 */
package time;

public interface Clock {
}
