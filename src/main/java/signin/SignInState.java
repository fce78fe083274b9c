package signin;

/**
 * The page's Google sign-in: the activity that receives the result and whether a request is in
 * flight.
 */
public final class SignInState {
    public final Object activity;
    public boolean inProgress;

    public SignInState(Object activity) {
        this.activity = activity;
    }
}
