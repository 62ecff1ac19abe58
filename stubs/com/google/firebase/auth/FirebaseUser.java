// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): the signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("user_id", uid);
        claims.put("provider_id", "anonymous");
        return FirebaseAuth.complete(new GetTokenResult(claims));
    }

    /**
     * Nothing changes here, while Firebase deletes the account and signs it out.
     */
    public Task<Void> delete() {
        return FirebaseAuth.complete(null);
    }
}
