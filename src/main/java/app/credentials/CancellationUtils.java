/*
 * Static helpers for the credential flow: one reports whether a cancellation signal has fired, and
 * one reports whether a request carries any CredentialOption.
 */
package app.credentials;

import credential.CredentialRequest;

import checks.Preconditions;

import android.os.CancellationSignal;
import android.util.Log;

import options.CredentialOption;


public final class CancellationUtils {
    /**
     * A null signal counts as not cancelled. Both a missing signal and a fired one are logged
     * under the PlayServicesImpl tag.
     */
    public static boolean isCancelled(CancellationSignal cancellationSignal) {
        if (cancellationSignal != null) {
            if (cancellationSignal.isCanceled()) {
                Log.i("PlayServicesImpl", "the flow has been canceled");
                return true;
            }
            return false;
        }
        Log.i("PlayServicesImpl", "No cancellationSignal found");
        return false;
    }

    /**
     * The request goes through Preconditions.checkNotNull before its options are read. The method
     * returns true at the first CredentialOption it finds and false for an empty option list.
     */
    public static boolean hasCredentialOption(CredentialRequest credentialRequest) {
        Preconditions.checkNotNull(credentialRequest, "request");
        for (Object option : credentialRequest.options) {
            if (option instanceof CredentialOption) {
                return true;
            }
        }
        return false;
    }
}
