package com.drarenex.photorecovery.util;

import java.io.File;
import java.io.IOException;

/**
 * Callbacks reported by a file search: each match, any IO error, and the end of the search.
 */
public interface FileSearchCallback {

            /**
             * Used when an exception occurred
             * @param e The exception
             */
            void onError (IOException e);

            /**
             * Called every time it finds a file
             * @param file The file found
             */
            void onFile (File file);

            /**
             * On search ended
             */
            void onComplete ();
}
