package credential;

import java.util.List;

/**
 * What a provider is asked for: a list of options, each a kind of credential it may answer with.
 */
public final class CredentialRequest {
    public final List<?> options;

    public CredentialRequest(List<?> options) {
        this.options = options;
    }
}
