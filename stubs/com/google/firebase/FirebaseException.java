// Stand-in for Firebase (not served here): the base of the Firebase exceptions.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
