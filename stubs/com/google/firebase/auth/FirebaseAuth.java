// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): anonymous sign-in
// always succeeds with a local uid, kept for the application process.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static Application owner;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || owner != current) {
            instance = new FirebaseAuth();
            owner = current;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            // The user lives only in memory, so each new process or Application starts signed out,
            // while Firebase keeps the signed-in user across restarts.
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        }
        return complete(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }

    static <T> Task<T> complete(final T value) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(value));
        return source.getTask();
    }
}
