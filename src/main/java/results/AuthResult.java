package results;

/**
 * An authorization result, handed to a listener in place of a credential.
 */
public class AuthResult {
}
