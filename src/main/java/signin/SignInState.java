package signin;

import com.melnono.spark.SparkLauncherActivity;

/**
 * The page's Google sign-in: the activity that receives the result and whether a request is in
 * flight.
 */
public final class SignInState {
    public final SparkLauncherActivity activity;
    public boolean inProgress;

    public SignInState(SparkLauncherActivity activity) {
        this.activity = activity;
    }
}
