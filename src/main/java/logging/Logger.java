/*
 * An empty interface with no methods, so any class can implement it.
 */
package logging;

public interface Logger {
}
