/*
 * Static helpers with no shared state: readAllBytes drains and closes a stream, checksumOf and
 * updateChecksum feed Adler-32 and other Checksum objects, and hashSortedSets turns four string
 * lists into one canonical text and returns its SHA-256 in hex.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.json.JSONArray;

final class CryptoUtils {
    private CryptoUtils() {
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readAllBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read throws, so the caller must not use the stream
            // afterwards.
            in.close();
        }
    }

    /** A checksum of the items that does not depend on their order. */
    static long checksumOf(Collection<?> items) {
        List<String> sorted = new ArrayList<>();
        for (Object item : items) {
            sorted.add(String.valueOf(item));
        }
        // Sorting makes the result independent of iteration order; duplicates are kept, so [a, a]
        // and [a] give different checksums.
        Collections.sort(sorted);
        Adler32 adler32 = new Adler32();
        for (String item : sorted) {
            byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
            adler32.update(bytes, 0, bytes.length);
            // A zero byte after each item keeps [ab, c] and [a, bc] apart.
            adler32.update(0);
        }
        return adler32.getValue();
    }

    /** Feeds the 8 big-endian bytes of value into checksum. */
    static void updateChecksum(Checksum checksum, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            // Checksum.update(int) uses only the low 8 bits, so shifts from 56 down to 0 feed the
            // most significant byte first.
            checksum.update((int) (value >>> shift));
        }
    }

    /** SHA-256 (lowercase hex) of the four lists, each taken as a sorted set; null differs from empty. */
    static String hashSortedSets(List<String> a, List<String> b, List<String> c, List<String> d) {
        StringBuilder text = new StringBuilder();
        for (List<String> list : Arrays.asList(a, b, c, d)) {
            // A null list appends "null" and an empty one "[]"; TreeSet drops duplicates and
            // sorts, so [b, a, a] becomes ["a","b"]; before the separator.
            text.append(list == null ? null : new JSONArray(new TreeSet<>(list))).append(';');
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xF handles negative bytes, so -1 gives "ff".
                hex.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
