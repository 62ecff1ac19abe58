// Stand-in for Cloud Functions for Firebase (the backend is not served here): a callable's error.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code { INVALID_ARGUMENT, NOT_FOUND, INTERNAL, UNAUTHENTICATED }

    private final Code code;
    private final Object details;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
