// Stand-in for the app's backend of callable functions (a server that can't be had here): each
// operation does its work on the Firestore stand-in. Its private data (codes, purchases, paid
// state, open or closed) lives in the "backend" collection, which the app never reads.
package com.google.firebase.functions;

final class LocalBackend {
    private LocalBackend() {
    }

    static Object run(String name, Object data) throws FirebaseFunctionsException {
        switch (name) {
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
    }
}
