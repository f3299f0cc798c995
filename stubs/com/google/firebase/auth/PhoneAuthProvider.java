// Stand-in for Firebase phone sign-in (firebase-auth), which no registry here serves: a plain local
// sign-in service with only what the app calls, written from its callers.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Phone-number verification. verifyPhoneNumber issues a random 6-digit code for a number in
 * international form ("+" and 7 to 15 digits) and reports a verification id through onCodeSent;
 * the code is what the SMS would carry, and lastCodeFor(phone) reads it the way a person reads the
 * SMS. A malformed number is reported through onVerificationFailed. Callbacks run on the given
 * executor.
 */
public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Verification id -> the code issued under it. */
    private static final Map<String, String> codesById = new ConcurrentHashMap<>();
    /** Phone number -> the latest code sent to it. */
    private static final Map<String, String> lastCodeByPhone = new ConcurrentHashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * timeout and unit are ignored here, unlike Firebase, which waits that long for automatic SMS
     * retrieval. No SMS is sent and onVerificationCompleted is never called.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{7,15}")) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The phone number " + phoneNumber + " is not in international form, e.g. +254712345678."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        codesById.put(verificationId, code);
        lastCodeByPhone.put(phoneNumber, code);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    /**
     * The credential for a code; it needs the verification id that onCodeSent delivered, and
     * throws IllegalArgumentException without one.
     */
    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        if (verificationId == null) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without verificationId");
        }
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * Test hook: the latest code sent to phoneNumber (null when none was sent), i.e. the SMS text.
     */
    public static String lastCodeFor(String phoneNumber) {
        return lastCodeByPhone.get(phoneNumber);
    }

    /**
     * True when the credential carries the code issued under its verification id.
     */
    static boolean matches(PhoneAuthCredential credential) {
        String issued = credential.getVerificationId() != null ? codesById.get(credential.getVerificationId()) : null;
        return issued != null && issued.equals(credential.getSmsCode());
    }

    /**
     * Handed over with onCodeSent; this service never resends a code.
     */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        /**
         * The number was verified without the user typing the code.
         */
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }
}
