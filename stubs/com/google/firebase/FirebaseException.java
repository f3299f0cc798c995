// Stand-in for Firebase phone sign-in (firebase-auth), which no registry here serves: a plain local
// sign-in service with only what the app calls, written from its callers.
package com.google.firebase;

/**
 * A failure reported by the sign-in service.
 */
public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
