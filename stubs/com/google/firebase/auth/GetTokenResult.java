// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): an id token's claims.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final Map<String, Object> claims;

    GetTokenResult(Map<String, Object> claims) {
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
