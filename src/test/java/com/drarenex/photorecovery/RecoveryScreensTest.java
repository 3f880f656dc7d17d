/*
 * Drives the photo recovery screens end to end. Before each test, setUp fills storage with a
 * 200-pixel JPEG under DCIM/Camera, a 100-pixel PNG under WhatsApp/Media, an 8-pixel JPEG that the
 * size filter drops, a PNG under PhotoRecovery that the scan leaves out, and an image-cache file
 * holding two PNG entries. Tests build Recovery2Activity and idle the main looper until its status
 * text is set. Then they read the private scanner through reflection, or click through the grid,
 * the dialogs and the image browser. tearDown lets the app's tracker finish before the next test
 * starts.
 */
package com.drarenex.photorecovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarenex.photorecovery.activity.ImageBrowserActivity;
import com.drarenex.photorecovery.activity.Recovery2Activity;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.scan.FileItem;
import com.drarenex.photorecovery.scan2.PhotoScanner;
import com.drarenex.photorecovery.util.PaperKeyValueStore;
import com.drarenex.photorecovery.widget.multicolumnlist.MultiColumnListItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's start, its scan, its results grid, recovery and image browser.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryScreensTest {
    private File storage;
    private File camera;
    private File whatsapp;
    private File cache;
    /**
     * PNG payloads of the two cache entries, 90 and 80 pixels square; the tests derive the
     * entries' offsets from their lengths.
     */
    private byte[] first;
    private byte[] second;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        camera = ImageFiles.write(new File(storage, "DCIM/Camera/a.jpg"), ImageFiles.image("jpg", 200));
        whatsapp = ImageFiles.write(new File(storage, "WhatsApp/Media/w.png"), ImageFiles.image("png", 100));
        ImageFiles.write(new File(storage, "Pictures/small.jpg"), ImageFiles.image("jpg", 8));
        ImageFiles.write(new File(storage, "PhotoRecovery/excluded.png"), ImageFiles.image("png", 100));
        first = ImageFiles.image("png", 90);
        second = ImageFiles.image("png", 80);
        cache = ImageFiles.imageCache(new File(storage, "Android/data/app/cache/imgcache.0"), first, second);
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the tracker started by this test's App has finished its connect, so none of
        // its work is still running when the next test resets the singletons.
        TestSupport.awaitAppTracker();
    }

    /**
     * Setting up the activity starts the scan; the main looper then runs until the status text is
     * non-empty, which the tests treat as the end of the scan, and fails after 20 seconds.
     */
    private static Recovery2Activity scan() throws Exception {
        Recovery2Activity activity = Robolectric.buildActivity(Recovery2Activity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        TestSupport.idleUntil(() -> status.getText().length() > 0, 20000);
        return activity;
    }

    /**
     * The scanner is a private field of the activity, so it is read by reflection.
     */
    private static PhotoScanner scanner(Recovery2Activity activity) {
        return (PhotoScanner) TestSupport.field(activity, "scanner");
    }

    /**
     * Labels each result by file name and appends the cache key for cache entries, e.g.
     * imgcache.0_index_24 for the first entry.
     */
    private static List<String> names(List<FileItem> items) {
        return items.stream().map(i -> new File(i.path).getName() + (i instanceof ExtendedFileItem ? ((ExtendedFileItem) i).cacheKey : ""))
                .collect(Collectors.toList());
    }

    private static String text(Recovery2Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startInitialisesAdsGlideAndTrackerThenScans() throws Exception {
        Recovery2Activity activity = scan();
        assertEquals("Scan finished", text(activity, R.id.status));
        // A native ad view must be ready by the time the scan has ended.
        assertNotNull(AdManager.getInstance(null).pollNativeAdView());
        // Glide must have a model loader registered for ExtendedFileItem so that cache entries can
        // load as images.
        assertTrue(Glide.get(activity).getRegistry().getModelLoaders(new ExtendedFileItem()).size() > 0);
        // The tracker's event call must reach the local tracking server. The Authorization value,
        // minus its first six characters, is Base64-decoded and compared with the app's fixed key.
        TestSupport.idleUntil(() -> TestSupport.received().stream().anyMatch(r -> r.path.equals("/v0/event")
                && "PHOTORECOVERY_ANDROID".equals(new String(android.util.Base64.decode(r.authorization.substring(6), 0)))), 20000);
    }

    @Test
    public void scanFindsFilteredImagesAndCacheEntriesByCategory() throws Exception {
        Recovery2Activity activity = scan();
        // Four results: both cache entries, a.jpg and w.png. small.jpg falls under the size
        // filter, and PhotoRecovery/excluded.png never appears.
        assertEquals("4 photos found", text(activity, R.id.found_count));
        PhotoScanner scanner = scanner(activity);
        // A 4-byte header plus a 20-byte head puts the first entry's data at 24. The second
        // entry's data follows first.length bytes later, after its own 20-byte head.
        int secondOffset = 24 + first.length + 20;
        // With both sort arguments at 0, the expected order lists the cache entries first, in file
        // order, and then the plain files.
        assertEquals(Arrays.asList("imgcache.0_index_24", "imgcache.0_index_" + secondOffset, "a.jpg", "w.png"),
                names(scanner.getResults("all", 0, 0)));
        // The counts for phone, whatsapp and other, 3 + 1 + 0, add up to the four results.
        assertEquals(3, scanner.getResults("phone", 0, 0).size());
        assertEquals(Arrays.asList("w.png"), names(scanner.getResults("whatsapp", 0, 0)));
        assertEquals(0, scanner.getResults("other", 0, 0).size());
        // Under third argument 1, the expected first item is the second entry, identified by its
        // offset and data length.
        ExtendedFileItem entry = (ExtendedFileItem) scanner.getResults("all", 0, 1).get(0);
        assertEquals(secondOffset, entry.offset);
        assertEquals(second.length, entry.dataLength);
    }

    @Test
    public void resultsSortBySizeOrTimeWithinCategory() throws Exception {
        // w.png is both smaller (100 pixels) and older than big.png (150 pixels), so ordering by
        // size and ordering by time agree here.
        whatsapp.setLastModified(1_000_000L);
        ImageFiles.write(new File(storage, "WhatsApp/Media/big.png"), ImageFiles.image("png", 150)).setLastModified(2_000_000L);
        PhotoScanner scanner = scanner(scan());
        // In either sort argument, 1 gives ascending order and 2 gives descending order.
        assertEquals(Arrays.asList("w.png", "big.png"), names(scanner.getResults("whatsapp", 0, 1)));
        assertEquals(Arrays.asList("big.png", "w.png"), names(scanner.getResults("whatsapp", 0, 2)));
        assertEquals(Arrays.asList("w.png", "big.png"), names(scanner.getResults("whatsapp", 1, 0)));
        assertEquals(Arrays.asList("big.png", "w.png"), names(scanner.getResults("whatsapp", 2, 0)));
    }

    @Test
    public void filterSettingsBoundSizeAndTimeInclusively() throws Exception {
        // a.jpg sits exactly on the start time and w.png exactly on the end time, while the cache
        // file is one millisecond past the end, so the expected list shows that both time bounds
        // are inclusive.
        long time = 1_700_000_000_000L;
        camera.setLastModified(time);
        whatsapp.setLastModified(time + 1000);
        cache.setLastModified(time + 1001);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The size bound equals a.jpg's own length, and a.jpg is still expected in the list.
        // isFilterImageBySize is not written here, so it keeps its default.
        settings.edit().putInt("FilterImageSize", (int) camera.length()).putBoolean("isFilterImageByTime", true)
                .putLong("FilterImageStartTime", time).putLong("FilterImageEndTime", time + 1000).commit();
        // The two cache entries and small.jpg are absent under these bounds.
        assertEquals(Arrays.asList("a.jpg", "w.png"), names(scanner(scan()).getResults("all", 0, 0)));
        settings.edit().putBoolean("isFilterImageBySize", false).putBoolean("isFilterImageByTime", false).commit();
        // With both filters off, small.jpg and the two cache entries come back alongside a.jpg and
        // w.png, five in all; excluded.png stays out.
        assertEquals(5, scanner(scan()).getResults("all", 0, 0).size());
    }

    @Test
    public void imageTypeComesFromTheHeader() throws Exception {
        // getImageExtension is private and static, so it is called by reflection with a null
        // receiver.
        Method extension = PhotoScanner.class.getDeclaredMethod("getImageExtension", File.class);
        extension.setAccessible(true);
        File dir = new File(storage, "headers");
        byte[] exif = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 1, 2};
        byte[] jfifEnded = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, (byte) 0xFF, (byte) 0xD9};
        byte[] jfifCut = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4};
        // The eight-byte PNG signature with its last byte altered must yield null.
        byte[] badPng = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0B};
        assertEquals(".png", extension.invoke(null, ImageFiles.write(new File(dir, "p"), first)));
        assertNull(extension.invoke(null, ImageFiles.write(new File(dir, "bp"), badPng)));
        // A JPEG start with an E1 marker counts as JPEG without any end marker. A start with E0
        // also needs FF D9 at the end, so the cut copy yields null.
        assertEquals(".jpg", extension.invoke(null, ImageFiles.write(new File(dir, "e"), exif)));
        assertEquals(".jpg", extension.invoke(null, ImageFiles.write(new File(dir, "j"), jfifEnded)));
        assertNull(extension.invoke(null, ImageFiles.write(new File(dir, "c"), jfifCut)));
        // The cache file is recognised from its 4-byte header.
        assertEquals(".imgcache", extension.invoke(null, cache));
        // Three bytes are too short to match any signature.
        assertNull(extension.invoke(null, ImageFiles.write(new File(dir, "s"), new byte[]{1, 2, 3})));
    }

    @Test
    public void cancelAsksToConfirmAndSureStopsTheScan() throws Exception {
        // Sixty extra files keep the scan busy long enough for it to be cancelled midway.
        for (int i = 0; i < 60; i++) {
            ImageFiles.write(new File(storage, "many/" + i + "/p.png"), first);
        }
        Recovery2Activity activity = Robolectric.buildActivity(Recovery2Activity.class).setup().get();
        // The cancel button is on the loading dialog shown when the scan starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Scanning recovery photos, are you sure you want to quit?",
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        // other1 is the Sure button of the confirm dialog.
        confirm.findViewById(R.id.other1).performClick();
        // Records the scanner's message counter at the moment Sure is clicked, so later messages
        // can be bounded against it.
        int sentAtSure = (int) TestSupport.field(scanner(activity), "messageSeq");
        assertTrue(!confirm.isShowing());
        // The scanner's state field must read 3 immediately after Sure.
        assertEquals(3, TestSupport.field(scanner(activity), "state"));
        TestSupport.idleUntil(() -> text(activity, R.id.status).length() > 0, 20000);
        // each of the three workers may only finish the task it held at Sure
        assertTrue((int) TestSupport.field(scanner(activity), "messageSeq") <= sentAtSure + 3);
    }

    @Test
    public void gridShowsRowsOfThumbnailsForFilesAndCacheEntries() throws Exception {
        Recovery2Activity activity = scan();
        ListView list = activity.findViewById(R.id.results);
        // Four results in rows of three give two rows, and the second row holds a single
        // thumbnail.
        TestSupport.idleUntil(() -> list.getChildCount() == 2, 20000);
        MultiColumnListItemView firstRow = (MultiColumnListItemView) list.getChildAt(0);
        MultiColumnListItemView partialRow = (MultiColumnListItemView) list.getChildAt(1);
        // Unused cells of the partial row are hidden rather than removed.
        assertEquals(View.INVISIBLE, partialRow.getChildAt(1).getVisibility());
        // Thumbnails load asynchronously, so the test waits for drawables in the first and third
        // cells.
        TestSupport.idleUntil(() -> ((ImageView) firstRow.getChildAt(0)).getDrawable() != null
                && ((ImageView) firstRow.getChildAt(2)).getDrawable() != null, 20000);
    }

    /**
     * Clicks the second and third cells of the first row, so recovery has two photos to save.
     */
    private static void checkFirstTwo(Recovery2Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.results);
        TestSupport.idleUntil(() -> list.getChildCount() == 2, 20000);
        MultiColumnListItemView row = (MultiColumnListItemView) list.getChildAt(0);
        row.getChildAt(1).performClick();
        row.getChildAt(2).performClick();
    }

    /**
     * Counts only .png files in the external Pictures folder; listFiles returns null when the
     * folder does not exist yet.
     */
    private static File[] recovered() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles((dir, name) -> name.endsWith(".png"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void recoverAfterTheRewardSavesTheCheckedPhotos() throws Exception {
        Recovery2Activity activity = scan();
        checkFirstTwo(activity);
        activity.findViewById(R.id.recover).performClick();
        // When recovery ends, the status text reports the number of photos recovered.
        TestSupport.idleUntil(() -> text(activity, R.id.status).equals("2 photos recovered"), 20000);
        assertEquals(2, recovered().length);
        assertTrue(recovered()[0].length() > 0);
    }

    @Test
    public void recoverWithoutAnAdGoesAheadAtOnce() throws Exception {
        // With PURCHASE_ADS_KEY given as true before the scan, recovery must finish with no ad
        // step in between.
        new PaperKeyValueStore(RuntimeEnvironment.getApplication()).b(PurchaseKeys.PURCHASE_ADS_KEY, true);
        Recovery2Activity activity = scan();
        checkFirstTwo(activity);
        activity.findViewById(R.id.recover).performClick();
        TestSupport.idleUntil(() -> text(activity, R.id.status).equals("2 photos recovered"), 20000);
    }

    @Test
    public void imageBrowserPreviewsAndOpensAfterTheirRewards() throws Exception {
        FileItem item = new FileItem();
        item.path = camera.getAbsolutePath();
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent().putExtra(ImageBrowserActivity.EXTRA_ITEM, item)).setup().get();
        // Before the preview is clicked, the image stays empty even after 300 ms of idling.
        TestSupport.idleFor(300);
        ImageView image = browser.findViewById(R.id.image);
        assertNull(image.getDrawable());
        browser.findViewById(R.id.preview).performClick();
        TestSupport.idleUntil(() -> image.getDrawable() != null, 20000);
        // The plain file must open with exactly the bytes on disk.
        assertArrayEquals(Files.readAllBytes(camera.toPath()), openWith(browser));
        ExtendedFileItem entry = new ExtendedFileItem();
        entry.path = cache.getAbsolutePath();
        // This is the second entry's offset from the scan test; the browser must serve only that
        // entry's dataLength bytes.
        entry.offset = 24 + first.length + 20;
        entry.dataLength = second.length;
        entry.cacheKey = "_index_" + entry.offset;
        entry.extension = ".jpg";
        assertArrayEquals(second, openWith(Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent().putExtra(ImageBrowserActivity.EXTRA_ITEM, entry)).setup().get()));
    }

    /**
     * Open with: the bytes that the viewer reads from the uri inside the chooser.
     */
    private static byte[] openWith(ImageBrowserActivity browser) throws Exception {
        browser.findViewById(R.id.open_with).performClick();
        TestSupport.idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The viewer intent travels inside the chooser. It must carry a content uri with read
        // permission, and reading that uri through the resolver gives the bytes the chosen app
        // would get.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = browser.getContentResolver().openInputStream(view.getData())) {
            return in.readAllBytes();
        }
    }
}
