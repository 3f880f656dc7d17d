/*
 * Static helpers for reading binary data: skipping and reading exact byte counts from a
 * FileInputStream, and decoding little-endian integers and 2-byte length-prefixed strings from a
 * byte array.
 */
package com.drarenex.photorecovery.util;

import java.io.FileInputStream;
import java.io.IOException;

public class StreamUtils {

    /**
     * Returns the number of bytes still unskipped, 0 meaning the full count was skipped; on
     * IOException it returns the remainder at the point of failure.
     */
    public static long skipFully(FileInputStream is, long size) {
        try {
            while (size > 0) {
                long skipped = is.skip(size);
                if (skipped == -1) break;
                size -= skipped;
            }
            return size;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Loops because a single read may return fewer bytes; returns the count actually read, which
     * is below size when the stream ends first.
     */
    public static int readFully(FileInputStream is, byte[] buffer, int size) throws IOException {
        int actural = 0;
        while (actural < size) {
            int read = is.read(buffer, actural, size - actural);
            if (read <= 0) break;
            actural += read;
        }
        return actural;
    }

    public static int readIntLE(byte[] data, int pos) {
        // Least significant byte first: bytes 01 02 00 00 decode to 0x0201, 513.
        return (data[pos + 3] & 0xFF) << 24 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
    }

    public static long readLongLE(byte[] data, int pos) {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            // Shifts byte pos+k into bits 8k; the long cast and mask stop sign extension of
            // negative bytes.
            l |= (0xFF & (long) data[pos + 7 - i]) << (8 * (7 - i));
        }
        return l;
    }

    public static int readShortLE(byte[] data, int pos) {
        return (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
    }

    public static String readPrefixedString(byte[] data, int offset) throws IOException {
        // Layout is a 2-byte little-endian length and then that many bytes, decoded with the
        // platform default charset; bytes 03 00 'a' 'b' 'c' at offset 0 give "abc".
        if (data.length < offset + 2) throw new IOException();
        int length = readShortLE(data, offset);
        if (data.length < offset + 2 + length) throw new IOException();
        return new String(data, offset + 2, length);
    }

}
