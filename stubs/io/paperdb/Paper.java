package io.paperdb;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for PaperDB (not served here): named books of values kept as files under the app's
 * files folder.
 */
public class Paper {
    private static File root;

    public static void init(Context context) {
        root = new File(context.getFilesDir(), "io.paperdb");
    }

    /**
     * No check that init ran, unlike PaperDB.
     */
    public static Book book(String name) {
        return new Book(new File(root, name));
    }
}
