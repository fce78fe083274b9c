package results;

/**
 * A result that carries no credential.
 */
public class VoidResult {
}
