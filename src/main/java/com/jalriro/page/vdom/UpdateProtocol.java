package com.jalriro.page.vdom;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalriro.util.Equalizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateProtocol holds content that either the native (android) code or the js code may update.
 * Updates going from native to js are encoded first, updates going from js to native are decoded
 * first. How the inner content is encoded and decoded is specified by a Codec object.
 *
 * Updates from native to js increment the 'ratchet'. js cannot directly update this, it can
 * only reflect back a ratchet it was passed. Content may be null.
 *
 * updateFromJS() takes a JSONObject coming from js; it is only applied if its ratchet is not behind
 * ours and its content differs from the current content.
 * updateFromNative() takes a new content value and returns the JSONObject to pass to js.
 */
abstract public class UpdateProtocol <Content> {

    private int ratchet;
    @Nullable public Content content;
    private final Codec<Content> codec;

    private UpdateProtocol(int initialRatchet, @Nullable Content content, @NonNull Codec<Content> codec) {
        this.ratchet = initialRatchet;
        this.content = content;
        this.codec = codec;
    }

    /**
     * Starts at -1 so the first native update sends ratchet 0.
     */
    protected UpdateProtocol(@Nullable Content initialContent, @NonNull Codec<Content> codec) {
        this(-1, initialContent, codec);
    }

    @CheckResult
    public JSONObject updateFromNative(@Nullable Content newValue) {
        // Bumped before encoding so every message sent to js carries a new, higher ratchet; e.g.
        // from 3 it sends 4.
        ratchet++;
        content = newValue;
        return toJSON();
    }

    @CheckResult
    public boolean updateFromJS(@NonNull JSONObject obj) {
        // A missing or non-numeric ratchet reads as -1. The stored ratchet starts at -1 and only
        // grows, so such messages are always ignored.
        final int remoteRatchet = obj.optInt("ratchet", -1);

        // Accepted only when not behind; e.g. after native sent 4, a message carrying 3 or
        // lower is dropped.
        if (remoteRatchet < ratchet || remoteRatchet < 0) {
            // The message we received is based on data that we are already too far ahead of.
            // Ignore it.
            return false;
        }

        final Content remoteContent = codec.decode(obj, "content");
        // Equal content is dropped without adopting the remote ratchet, so the stored ratchet
        // stays unchanged.
        if (Equalizer.equals(content, remoteContent)) {
            // no change.  There might be a meaningful change in the ratchet, but it's pointless
            // to tell the caller we updated their content when it didn't change.
            return false;
        }
        ratchet = remoteRatchet;
        content = remoteContent;
        return true;
    }

    @Override
    public boolean equals(Object otherObj) {
        // super.equals is identity. Otherwise protocols compare by content alone, ignoring ratchet
        // and codec, even across subclasses.
        if (super.equals(otherObj)) return true;
        if (!(otherObj instanceof UpdateProtocol)) return false;
        UpdateProtocol other = (UpdateProtocol) otherObj;
        return Equalizer.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        if (content != null) {
            hash ^= content.hashCode();
        }
        return hash;
    }

    @NonNull
    private JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        try {
            result.put("ratchet", ratchet);
            codec.encode(result, "content", content);
        } catch (JSONException e) {
            throw new RuntimeException("this would only happen if we passed a null key");
        }
        return result;
    }

    /**
     * decode may return null; encode may be handed null content, since content is nullable.
     */
    public interface Codec<Content> {
        @Nullable Content decode(@NonNull JSONObject obj, @NonNull String key);
        void encode(@NonNull JSONObject obj, @NonNull String key, Content content) throws JSONException;
    }
}
