package options;

/**
 * A request for a Google ID token issued to the given server client id.
 */
public final class CredentialOption {
    public final String clientId;

    public CredentialOption(String clientId) {
        this.clientId = clientId;
    }
}
