// Stand-in for Firebase phone sign-in (firebase-auth), which no registry here serves: a plain local
// sign-in service with only what the app calls, written from its callers.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Signs in with a phone credential: the task succeeds only when the credential's code is the one
 * PhoneAuthProvider issued under its verification id, and otherwise fails with
 * FirebaseAuthInvalidCredentialsException.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // The outcome is settled here before the task is returned, checked against
        // PhoneAuthProvider; Firebase's task completes later, after its servers check the code.
        if (PhoneAuthProvider.matches(credential)) {
            source.setResult(new AuthResult() {
            });
        } else {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid."));
        }
        return source.getTask();
    }
}
