// Stand-in for Firebase Functions' error (see FirebaseFunctions).
package com.google.firebase.functions;

/**
 * Carries no error code or details, unlike Firebase's exception, which exposes getCode().
 */
public class FirebaseFunctionsException extends Exception {
    FirebaseFunctionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
