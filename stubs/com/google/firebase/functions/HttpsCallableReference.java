// Stand-in for Cloud Functions for Firebase (the backend is not served here): one callable. The
// data and the result cross a JSON boundary, as over the network, and the task completes on the
// main looper.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The backend work runs on the calling thread before call returns; only completion is
            // posted to the main looper. The real client sends the request in the background.
            Object result = decode(encode(LocalBackend.run(name, decode(encode(data)))));
            main.post(() -> source.setResult(new HttpsCallableResult(result)));
        } catch (FirebaseFunctionsException e) {
            main.post(() -> source.setException(e));
        }
        return source.getTask();
    }

    private static Object encode(Object value) {
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    private static Object decode(Object value) {
        try {
            if (value == JSONObject.NULL) return null;
            if (value instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                JSONObject object = (JSONObject) value;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, decode(object.get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(decode(((JSONArray) value).get(i)));
                return list;
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
