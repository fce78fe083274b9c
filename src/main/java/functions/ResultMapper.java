/*
 * Single-method interface whose apply() maps one Object to another Object.
 */
package functions;

public interface ResultMapper {
    Object apply(Object input);
}
