// Stand-in for Firebase phone sign-in (firebase-auth), which no registry here serves: a plain local
// sign-in service with only what the app calls, written from its callers.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public interface AuthResult {
}
