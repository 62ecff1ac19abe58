// Stand-in for Firebase Remote Config (not served here): no values are set on the server, so
// fetch and activate complete and the getters answer their defaults (0, false, "").
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return complete(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return complete(null);
    }

    public Task<Boolean> activate() {
        return complete(false);
    }

    public double getDouble(String key) {
        return 0d;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public String getString(String key) {
        return "";
    }

    private static <T> Task<T> complete(final T value) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(value));
        return source.getTask();
    }
}
