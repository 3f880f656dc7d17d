package com.drarenex.photorecovery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Real image files for the tests: noise images large enough for the default size filter, and
 * image-cache files of such entries.
 */
public final class ImageFiles {

    /**
     * Seeding with the side makes equal sides give equal bytes. Random noise barely compresses, so
     * the file stays large enough to pass the default size filter.
     */
    public static byte[] image(String format, int side) throws IOException {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException {
        // A file with no parent folder fails here, because getParentFile returns null for it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * A 4-byte header, then per entry a 20-byte head holding the little-endian length at byte 16,
     * and the entry's data.
     */
    public static File imageCache(File file, byte[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // These four bytes mark the file as an image cache; imageTypeComesFromTheHeader expects
        // ".imgcache" for such a file.
        out.write(new byte[]{0x10, (byte) 0x85, 0x24, (byte) 0xBD});
        for (byte[] entry : entries) {
            byte[] head = new byte[20];
            // The length takes three little-endian bytes and byte 19 stays zero, so entries must
            // stay under 16 MiB. For example, 300 is written as 0x2C, 0x01, 0x00.
            head[16] = (byte) entry.length;
            head[17] = (byte) (entry.length >> 8);
            head[18] = (byte) (entry.length >> 16);
            out.write(head);
            out.write(entry);
        }
        return write(file, out.toByteArray());
    }
}
