/*
 * Single-method interface whose call() takes no input and returns an Object.
 */
package functions;

public interface Computation {
    Object call();
}
