/*
 * Runs the app once under Robolectric and prints what it shows. Files from a host folder are
 * copied into the emulated external storage, and the launcher activity is built and left to scan.
 * Then the status text, the found count, each result and every request received by the local
 * tracking server are printed. The results are read from the activity's private scanner field, so
 * that field name must stay as it is.
 */
package com.drarenex.photorecovery;

import android.os.Environment;
import android.widget.TextView;

import com.drarenex.photorecovery.activity.Recovery2Activity;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.scan.FileItem;
import com.drarenex.photorecovery.scan2.PhotoScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The program's start in its host, Robolectric (not part of the test run):
 * mvn test -Dtest=Launcher -Dphotos=FOLDER
 * The app starts with the tracking stand-in up and the SDK pointed at it, the folder's files are
 * copied into the device's external storage, and the launcher activity scans them.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The folder comes from the photos system property and defaults to a relative photos
        // directory; if the folder is missing, the scan runs over empty storage.
        Path source = Path.of(System.getProperty("photos", "photos"));
        Path storage = Environment.getExternalStorageDirectory().toPath();
        if (Files.isDirectory(source)) {
            try (Stream<Path> files = Files.walk(source)) {
                // Relativizing against the source keeps the subfolder layout, so DCIM/Camera/x.jpg
                // lands at the same relative path in storage, where the scanner's folder rules
                // apply to it.
                files.filter(Files::isRegularFile).forEach(file -> copy(file, storage.resolve(source.relativize(file).toString())));
            }
        }
        ActivityController<Recovery2Activity> controller = Robolectric.buildActivity(Recovery2Activity.class).setup();
        Recovery2Activity activity = controller.get();
        TextView status = activity.findViewById(R.id.status);
        // A non-empty status marks the end of the scan; after 60 seconds the assertion inside
        // idleUntil fails the run.
        TestSupport.idleUntil(() -> status.getText().length() > 0, 60000);
        TestSupport.awaitAppTracker();

        System.out.println("== screen ==");
        System.out.println(status.getText());
        System.out.println(((TextView) activity.findViewById(R.id.found_count)).getText());
        PhotoScanner scanner = (PhotoScanner) TestSupport.field(activity, "scanner");
        for (FileItem item : scanner.getResults("all", 0, 0)) {
            String entry = item instanceof ExtendedFileItem ? " entry at " + ((ExtendedFileItem) item).offset : "";
            System.out.println("  category " + item.category + "  " + item.size + " bytes  "
                    + storage.relativize(new File(item.path).toPath()) + entry);
        }
        System.out.println("== tracking stand-in received ==");
        TestSupport.received().forEach(System.out::println);
        controller.destroy();
    }

    /**
     * Checked IOExceptions cannot leave the forEach lambda, so they are rethrown unchecked and
     * stop the copy at the first failure.
     */
    private static void copy(Path from, Path to) {
        try {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
