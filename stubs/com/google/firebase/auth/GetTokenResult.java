// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): an id token and its
// claims.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
