// Stand-in for Cloud Storage for Firebase (not served here): a path in the local storage folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/");
        if (joined.endsWith("/")) joined = joined.substring(0, joined.length() - 1);
        return new StorageReference(storage, joined.startsWith("/") ? joined : "/" + joined);
    }

    private File file() {
        return new File(storage.root, path);
    }

    /** Each upload gets a new token, kept beside the file, as the real download URLs carry one. */
    private File tokenFile() {
        return new File(storage.root, path + ".token");
    }

    /**
     * Unlike Firebase, which uploads in the background and stores the given metadata, this stub
     * copies the whole stream on the calling thread before it returns and ignores the metadata, so
     * no content type is kept.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            return store(in);
        } catch (IOException | RuntimeException e) {
            return new UploadTask(failed(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage())));
        }
    }

    private UploadTask store(InputStream in) {
        try {
            file().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            Files.write(tokenFile().toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            return new UploadTask(done(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(failed(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage())));
        }
    }

    /**
     * Firebase answers an https URL. Here the URL is a file URI of the local copy, and it carries
     * the token only when the token file can be read.
     */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return failed(notFound());
        try {
            String token = new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8);
            return done(Uri.fromFile(file()).buildUpon().appendQueryParameter("alt", "media")
                    .appendQueryParameter("token", token).build());
        } catch (IOException e) {
            return done(Uri.fromFile(file()));
        }
    }

    public Task<Void> delete() {
        if (!file().isFile()) return failed(notFound());
        file().delete();
        tokenFile().delete();
        return done(null);
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + path);
    }

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(value));
        return source.getTask();
    }

    private static <T> Task<T> failed(Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setException(error));
        return source.getTask();
    }
}
