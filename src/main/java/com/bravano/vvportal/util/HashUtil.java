/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; null hashes the
 * same as the empty string.
 */
package com.bravano.vvportal.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, the form the server stores passwords in.
 */
public class HashUtil {

    public static String digest(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, printed as ff, and
                // %02x pads small values so 10 becomes 0a.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }
}
