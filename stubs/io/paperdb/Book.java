package io.paperdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for PaperDB's Book: each key is one file holding its serialized value.
 */
public class Book {
    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    public <T> T read(String key) {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        synchronized (Book.class) {
            File file = new File(dir, key + ".pt");
            if (!file.exists()) {
                return defaultValue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (T) in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException("Can't read " + key, e);
            }
        }
    }

    public <T> Book write(String key, T value) {
        synchronized (Book.class) {
            dir.mkdirs();
            // Values go through Java serialization, so each must be Serializable, unlike PaperDB,
            // which serializes with Kryo and needs no such interface.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key + ".pt")))) {
                out.writeObject(value);
            } catch (Exception e) {
                throw new IllegalStateException("Can't write " + key, e);
            }
            return this;
        }
    }

    public void delete(String key) {
        synchronized (Book.class) {
            new File(dir, key + ".pt").delete();
        }
    }
}
