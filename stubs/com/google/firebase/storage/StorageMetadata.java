// Stand-in for Cloud Storage for Firebase (not served here): an upload's metadata.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
