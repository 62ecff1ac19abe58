// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): a sign-in result.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
