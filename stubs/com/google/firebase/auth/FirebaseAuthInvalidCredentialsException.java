// Stand-in for Firebase phone sign-in (firebase-auth), which no registry here serves: a plain local
// sign-in service with only what the app calls, written from its callers.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * The code or the phone number given to the sign-in service is not valid.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        // Takes only a message here; Firebase's constructor also takes an error code.
        super(message);
    }
}
