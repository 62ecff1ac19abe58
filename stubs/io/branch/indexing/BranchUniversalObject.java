// Stand-in for the Branch deep-link SDK (a link service that can't be had here): the object a link
// is made for. generateShortUrl builds the short link locally, its path derived from the object's
// data and the link properties, and hands it to the callback on the main looper.
package io.branch.indexing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

/**
 * Setters only store fields here. generateShortUrl fails with a null URL and a BranchError when
 * the canonical identifier is null or empty. Otherwise it takes the host from the app's package
 * name, and the same fields, channel, feature, control parameters and custom metadata always give
 * the same link.
 */
public class BranchUniversalObject {
    public enum CONTENT_INDEX_MODE {PUBLIC, PRIVATE}

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private String canonicalIdentifier = "";
    private String title = "";
    private String description = "";
    private String imageUrl = "";
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private CONTENT_INDEX_MODE localIndexMode = CONTENT_INDEX_MODE.PUBLIC;
    private ContentMetadata metadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE localIndexMode) {
        this.localIndexMode = localIndexMode;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties properties, final Branch.BranchLinkCreateListener callback) {
        final String url;
        final BranchError error;
        if (canonicalIdentifier == null || canonicalIdentifier.isEmpty()) {
            url = null;
            error = new BranchError("Trouble creating a URL: no canonical identifier");
        } else {
            String data = canonicalIdentifier + "\n" + title + "\n" + description + "\n" + imageUrl + "\n" + indexMode
                    + "\n" + localIndexMode + "\n" + metadata.getCustomMetadata() + "\n" + properties.getChannel()
                    + "\n" + properties.getFeature() + "\n" + properties.getControlParams();
            url = "https://" + context.getPackageName() + ".app.link/" + shortCode(data);
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onLinkCreate(url, error));
    }

    /** Eleven characters of base 62 from the SHA-256 of the link's data. */
    private static String shortCode(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 11; i++) code.append(ALPHABET.charAt((digest[i] & 0xff) % ALPHABET.length()));
            return code.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
