/*
 * Produces UUID-formatted random strings. Each call hashes 16 fresh random bytes together with a
 * caller-supplied salt using SHA-256. The first 16 bytes of the digest then get the version 4 and
 * variant bits. rngBytes is reused as scratch space by every call.
 */
package com.jalriro.jsenv;

import android.util.Log;

import com.jalriro.util.Hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class JalriroRandom {

    private final static String TAG = "JalriroRandom";

    final byte[] rngBytes = new byte[16];
    SecureRandom rng;

    JalriroRandom() {
        this.rng = new SecureRandom();
    }

    /**
     * Uses the platform default charset. SecureRandom.setSeed adds to the existing seed rather
     * than replacing it.
     */
    public void seed(final String seed) {
        this.rng.setSeed(seed.getBytes());
    }

    public String uuid(final String salt) {
        byte[] bytes = this.uuidBytes(salt.getBytes());
        if(bytes.length < 16) {
            Log.e(TAG, "not enough bytes to build UUID: falling back to RNG");
            this.rng.nextBytes(this.rngBytes);
            bytes = this.rngBytes;
        }
        byte[] uuid = Arrays.copyOf(bytes, 16);
        // set RFC 4122 variant and version 4 bits
        uuid[8] &= 0x3F;
        uuid[8] |= 0x80;
        uuid[6] &= 0x0F;
        uuid[6] |= 0x40;

        return Hash.bytesToHex(uuid, 0, 4, Hash.LOWER_HEX) +
               "-" +
               Hash.bytesToHex(uuid, 4, 6, Hash.LOWER_HEX) +
               "-" +
               Hash.bytesToHex(uuid, 6, 8, Hash.LOWER_HEX) +
               "-" +
               Hash.bytesToHex(uuid, 8, 10, Hash.LOWER_HEX) +
               "-" +
               Hash.bytesToHex(uuid, 10, 16, Hash.LOWER_HEX);

    }

    /**
     * Without SHA-256, the raw 16 random bytes are returned and the salt is not used.
     */
    private byte[] uuidBytes(byte[] salt) {
        this.rng.nextBytes(this.rngBytes);
        try {
            MessageDigest m = MessageDigest.getInstance("SHA-256");
            m.update(this.rngBytes);
            m.update(salt);
            return m.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "JVM missing SHA 256: falling back to RNG");
            return this.rngBytes;
        }
    }
}
