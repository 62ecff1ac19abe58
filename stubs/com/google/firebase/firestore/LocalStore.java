// Stand-in for Cloud Firestore (not served here): the in-memory document store behind the
// FirebaseFirestore stand-in. It starts from the server's content in firestore-content.json,
// keeps documents by path, runs queries and calls snapshot listeners back after each write.
// Tasks complete on the main looper, as the real client's do.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public final class LocalStore {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Watch> watches = new CopyOnWriteArrayList<>();

    /** A snapshot listener: a document path or a query, and what to call. */
    static final class Watch implements ListenerRegistration {
        final LocalStore store;
        final DocumentReference document;
        final Query query;
        final EventListener<DocumentSnapshot> documentListener;
        final EventListener<QuerySnapshot> queryListener;

        Watch(LocalStore store, DocumentReference document, EventListener<DocumentSnapshot> documentListener,
              Query query, EventListener<QuerySnapshot> queryListener) {
            this.store = store;
            this.document = document;
            this.documentListener = documentListener;
            this.query = query;
            this.queryListener = queryListener;
        }

        /**
         * A query watch fires for every write in its collection, even one that leaves the results
         * the same, while Firestore calls a listener only when its snapshot changes.
         */
        boolean touchedBy(String path) {
            return document != null ? document.getPath().equals(path) : parentOf(path).equals(query.collectionPath);
        }

        void fire() {
            if (document != null) {
                final DocumentSnapshot snapshot = store.snapshot(document);
                post(() -> {
                    if (store.watches.contains(this)) documentListener.onEvent(snapshot, null);
                });
            } else {
                final QuerySnapshot snapshot = store.run(query);
                post(() -> {
                    if (store.watches.contains(this)) queryListener.onEvent(snapshot, null);
                });
            }
        }

        @Override
        public void remove() {
            store.watches.remove(this);
        }
    }

    LocalStore() {
        try (InputStream in = LocalStore.class.getResourceAsStream("/firestore-content.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    documents.put(entry.getKey(), (Map<String, Object>) fromJson(entry.getValue()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("firestore-content.json", e);
        }
    }

    private static Object fromJson(JsonElement element) throws IOException {
        if (element.isJsonNull()) return null;
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        // A string "timestamp:<ISO-8601 instant>" in the starting content is a Timestamp value.
        if (element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("timestamp:")) {
            return new Timestamp(Date.from(java.time.Instant.parse(element.getAsString().substring("timestamp:".length()))));
        }
        if (element.getAsJsonPrimitive().isString()) return storageUrl(element.getAsString());
        String number = element.getAsString();
        if (number.contains(".") || number.contains("e") || number.contains("E")) return element.getAsDouble();
        return element.getAsLong();
    }

    /**
     * The folder that the Storage stand-in keeps its files in, for this application process. A new
     * folder starts with every file of stubs/storage/, under the same path.
     */
    public static File storageRoot() {
        File root = new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage");
        if (root.mkdirs()) {
            try {
                Path placeholders = Paths.get(LocalStore.class.getResource("/storage").toURI());
                try (Stream<Path> files = Files.walk(placeholders)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        Path target = root.toPath().resolve(placeholders.relativize(file).toString());
                        Files.createDirectories(target.getParent());
                        Files.copy(file, target);
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Storage placeholders not copied", e);
            }
        }
        return root;
    }

    /** Strings of the starting content that begin with "storage:/" become the file URL of that path. */
    private static String storageUrl(String value) {
        if (!value.startsWith("storage:/")) return value;
        return Uri.fromFile(new File(storageRoot(), value.substring("storage:".length()))).toString();
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    static <T> Task<T> done(final T value) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(value));
        return source.getTask();
    }

    static <T> Task<T> failed(final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(error));
        return source.getTask();
    }

    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    // ---- reads ----

    /** The store of this application process, for the backend stand-in. */
    public static LocalStore current() {
        return FirebaseFirestore.getInstance().store;
    }

    /** A copy of the document's data, or null when there is none. */
    public synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : (Map<String, Object>) copy(data);
    }

    /** The paths of the documents directly in a collection. */
    public synchronized List<String> list(String collectionPath) {
        List<String> paths = new ArrayList<>();
        for (String path : documents.keySet()) {
            if (parentOf(path).equals(collectionPath)) paths.add(path);
        }
        return paths;
    }

    synchronized DocumentSnapshot snapshot(DocumentReference reference) {
        Map<String, Object> data = documents.get(reference.getPath());
        return new DocumentSnapshot(reference, data == null ? null : (Map<String, Object>) copy(data));
    }

    synchronized QuerySnapshot run(Query query) {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            if (!parentOf(entry.getKey()).equals(query.collectionPath)) continue;
            QueryDocumentSnapshot snapshot = new QueryDocumentSnapshot(
                    new DocumentReference(query.firestore, entry.getKey()), (Map<String, Object>) copy(entry.getValue()));
            if (query.matches(snapshot)) matches.add(snapshot);
        }
        matches.sort(query::compare);
        List<QueryDocumentSnapshot> page = new ArrayList<>();
        for (QueryDocumentSnapshot snapshot : matches) {
            if (query.startAfter != null && query.compareToCursor(snapshot) <= 0) continue;
            if (query.limit >= 0 && page.size() >= query.limit) break;
            page.add(snapshot);
        }
        return new QuerySnapshot(page);
    }

    // ---- writes ----

    public synchronized void set(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> target = merge && documents.containsKey(path) ? documents.get(path) : new LinkedHashMap<>();
        if (!merge) documents.remove(path);
        writeFields(target, data, merge);
        documents.put(path, target);
        changed(path);
    }

    public synchronized boolean update(String path, Map<String, Object> fields) {
        Map<String, Object> target = documents.get(path);
        if (target == null) return false;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String[] parts = entry.getKey().split("\\.");
            Map<String, Object> parent = target;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = parent.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    parent.put(parts[i], next);
                }
                parent = (Map<String, Object>) next;
            }
            writeField(parent, parts[parts.length - 1], entry.getValue(), false);
        }
        changed(path);
        return true;
    }

    public synchronized void delete(String path) {
        documents.remove(path);
        changed(path);
    }

    private void changed(String path) {
        for (Watch watch : watches) {
            if (watch.touchedBy(path)) watch.fire();
        }
    }

    private static void writeFields(Map<String, Object> target, Map<String, Object> data, boolean merge) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            writeField(target, entry.getKey(), entry.getValue(), merge);
        }
    }

    private static void writeField(Map<String, Object> target, String key, Object value, boolean merge) {
        Object old = target.get(key);
        if (merge && value instanceof Map && old instanceof Map) {
            writeFields((Map<String, Object>) old, (Map<String, Object>) value, true);
        } else {
            target.put(key, resolve(old, value));
        }
    }

    /** Turns a written value into the stored one: numbers widened, sentinels applied. */
    static Object resolve(Object old, Object value) {
        // Sentinels take effect at once, so a server timestamp holds the device clock immediately,
        // while in Firestore's local snapshots it reads as null until the server answers.
        if (value instanceof FieldValue) return ((FieldValue) value).apply(old);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), resolve(null, entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(resolve(null, item));
            return list;
        }
        // Arrays are stored as lists here, while Firestore rejects arrays and asks for Lists.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) value) list.add(resolve(null, item));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        return value;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) map.put((String) entry.getKey(), copy(entry.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, lists, maps. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        // Numbers compare as doubles, so longs above 2^53 can tie, while Firestore compares
        // integers exactly.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<?> listA = (List<?>) a, listB = (List<?>) b;
            for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                int c = compareValues(listA.get(i), listB.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(listA.size(), listB.size());
        }
        // All maps compare equal here, while Firestore orders maps by their keys and values.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp || value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        // Values of any other type take the map rank here, while Firestore places blobs,
        // references and geopoints between strings and lists.
        return 6;
    }
}
