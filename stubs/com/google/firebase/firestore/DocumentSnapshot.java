// Stand-in for Cloud Firestore (not served here): a read of one document of the local store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The field's value; a dotted path reads inside maps. */
    public Object get(String field) {
        Object value = data;
        // A path with an empty part, such as "a..b", is not rejected in this stub: the empty part
        // is looked up as a map key, whereas Firestore throws IllegalArgumentException for such a
        // path.
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public boolean contains(String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) return false;
            value = ((Map<?, ?>) value).get(part);
        }
        return true;
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
