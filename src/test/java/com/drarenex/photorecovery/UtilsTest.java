/*
 * Checks the app's helpers on small hand-built inputs. It covers bitmap watermarks and view
 * snapshots, the shaped cell grid, and the little-endian readers and storage path checks. It also
 * covers saving a bitmap through MediaStore, the Glide loader that slices one entry out of an
 * image-cache file, the key-value and preference stores, and the weak handler. tearDown waits for
 * the app's tracker, as the screen tests do.
 */
package com.drarenex.photorecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.grid.CellGrid;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.shape.CircleShape;
import com.drarenex.photorecovery.shape.RoundRectShape;
import com.drarenex.photorecovery.shape.StarShape;
import com.drarenex.photorecovery.shape.factory.CircleShapeFactory;
import com.drarenex.photorecovery.shape.factory.RoundRectShapeFactory;
import com.drarenex.photorecovery.shape.factory.StarShapeFactory;
import com.drarenex.photorecovery.util.BitmapWatermarker;
import com.drarenex.photorecovery.util.FileSearchCallback;
import com.drarenex.photorecovery.util.FileUtils;
import com.drarenex.photorecovery.util.ImageHelper;
import com.drarenex.photorecovery.util.InputStreamLoader;
import com.drarenex.photorecovery.util.MediaScanHelper;
import com.drarenex.photorecovery.util.PaperKeyValueStore;
import com.drarenex.photorecovery.util.StorageUtils;
import com.drarenex.photorecovery.util.StreamUtils;
import com.drarenex.photorecovery.util.UriPathResolver;
import com.drarenex.photorecovery.util.WeakHandler;
import com.drarenex.photorecovery.util.WeakRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.prefs.SharedPrefsStore;

/**
 * Bitmaps, files, stores and the weak handler.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitAppTracker();
    }

    /**
     * A square ARGB_8888 bitmap in one color, so reading any pixel shows whether an overlay
     * reached it.
     */
    private static Bitmap filled(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void watermarksOverlayAtTheirCornersAndViewsBecomeBitmaps() {
        Bitmap base = filled(20, Color.RED);
        Bitmap mark = filled(4, Color.BLUE);
        // A 4-pixel mark centred on a 20-pixel base covers 8 to 11 on both axes, so (10, 10) turns
        // blue while (2, 2) stays red.
        Bitmap centered = BitmapWatermarker.overlayCenter(base, mark);
        assertEquals(Color.BLUE, centered.getPixel(10, 10));
        assertEquals(Color.RED, centered.getPixel(2, 2));
        assertEquals(Color.BLUE, BitmapWatermarker.overlayTopLeft(base, mark, 0, 0).getPixel(0, 0));
        // With zero margins the mark sits flush in the bottom-right corner and covers the last
        // pixel, (19, 19).
        assertEquals(Color.BLUE, BitmapWatermarker.overlayBottomRight(base, mark, 0, 0).getPixel(19, 19));
        // The base is still red, so the overlays return new bitmaps and leave their input
        // unchanged.
        assertEquals(Color.RED, base.getPixel(10, 10));
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        label.setText("Recovered");
        Bitmap snapshot = BitmapWatermarker.viewToBitmap(label);
        // The snapshot's width matches the view's measured width, read after the call.
        assertEquals(label.getMeasuredWidth(), snapshot.getWidth());
    }

    @Test
    public void cellGridIsColumnMajorWithShapesAndVisibility() {
        Bitmap image = filled(40, Color.GREEN);
        // A single transparent pixel at (5, 15), which the expected visibility places inside cell
        // 1.
        image.setPixel(5, 15, 0);
        RectF clip = new RectF(0, 0, 40, 40);
        List<Cell> cells = CellGrid.buildCells(image, 2, 3, clip, new RectF(0, 0, 40, 40), 5, new StarShapeFactory());
        // The arguments 2 and 3 give six cells. Cell 3 sits at column 1, row 0, so the list fills
        // each column of three before moving to the next.
        assertEquals(6, cells.size());
        assertEquals(1, cells.get(3).getColumn());
        assertEquals(0, cells.get(3).getRow());
        assertEquals(15f, cells.get(3).getCenterX(), 0);
        assertTrue(cells.get(0).getShape() instanceof StarShape);
        Path star = new Path();
        // A star of radius 5 around (0, 0) reaches up to y = -5.
        new StarShape(0, 0, 5).draw(star);
        RectF starBounds = new RectF();
        star.computeBounds(starBounds, true);
        assertEquals(-5f, starBounds.top, 0.01f);
        assertFalse(cells.get(1).isVisible());
        assertTrue(cells.get(0).isVisible());
        assertTrue(CellGrid.buildCells(image, 1, 1, clip, clip, 5, new RoundRectShapeFactory()).get(0).getShape() instanceof RoundRectShape);
        assertTrue(CellGrid.buildCells(image, 1, 1, clip, clip, 5, new CircleShapeFactory()).get(0).getShape() instanceof CircleShape);
        // A target rectangle entirely outside the image yields an invisible cell, and an empty
        // rectangle makes buildCells return null.
        assertFalse(CellGrid.buildCells(image, 1, 1, clip, new RectF(100, 100, 140, 140), 5, new CircleShapeFactory()).get(0).isVisible());
        assertNull(CellGrid.buildCells(image, 1, 1, clip, new RectF(), 5, new CircleShapeFactory()));
    }

    @Test
    public void filesStreamsAndStoragePaths() throws Exception {
        // Bytes 0 to 3 read as the int 1. Bytes 4 and 5, FE FF, read little-endian and unsigned as
        // 0xFFFE. At offset 6, a little-endian 2-byte length of 3 precedes 'abc'.
        byte[] data = {1, 0, 0, 0, (byte) 0xFE, (byte) 0xFF, 3, 0, 'a', 'b', 'c', 0, 0, 0, 0, 0};
        assertEquals(1, StreamUtils.readIntLE(data, 0));
        assertEquals(0xFFFE, StreamUtils.readShortLE(data, 4));
        assertEquals("abc", StreamUtils.readPrefixedString(data, 6));
        // 'a', 'b' and 'c' are 0x61, 0x62 and 0x63, so read little-endian they form 0x636261.
        assertEquals(0x00636261L, StreamUtils.readLongLE(new byte[]{'a', 'b', 'c', 0, 0, 0, 0, 0}, 0));

        File dir = new File(Environment.getExternalStorageDirectory(), "files");
        File file = ImageFiles.write(new File(dir, "f.bin"), data);
        assertEquals(16, FileUtils.getFileSize(file));
        // A directory reports size 0, while the file reports its 16 bytes.
        assertEquals(0, FileUtils.getFileSize(dir));
        // Expected checkPathStatus codes: -1 for an empty path, 0 for a directory, 2 for a file
        // and 1 for a missing path. checkPathExists gives 0 when the path is present and 1 when it
        // is missing.
        assertEquals(-1, StorageUtils.checkPathStatus(""));
        assertEquals(0, StorageUtils.checkPathStatus(dir.getPath()));
        assertEquals(2, StorageUtils.checkPathStatus(file.getPath()));
        assertEquals(1, StorageUtils.checkPathStatus(new File(dir, "none").getPath()));
        assertEquals(0, StorageUtils.checkPathExists(file.getPath()));
        assertEquals(1, StorageUtils.checkPathExists(new File(dir, "none").getPath()));
        assertTrue(StorageUtils.getStorageVolumePaths(RuntimeEnvironment.getApplication()).contains(StorageUtils.getExternalStoragePath()));
        String appFiles = StorageUtils.getAppFilesPath(RuntimeEnvironment.getApplication());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PhotoRecovery").getAbsolutePath(), appFiles);
        assertTrue(StorageUtils.getDcimPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()));

        // Robolectric's media scanner shadow records the paths passed to it, which the assertion
        // then reads.
        MediaScanHelper.scanFiles(RuntimeEnvironment.getApplication(), file);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
    }

    @Test
    public void savedBitmapLandsInTheLastFolderSegmentThroughMediaStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<File> saved = new AtomicReference<>();
        // The folder is given as an absolute on-device path; the expected parent shows that only
        // its last segment, Pictures, decides where the file lands under this storage root.
        ImageHelper.saveBitmap(activity, "/storage/emulated/0/Pictures/", "photo", filled(10, Color.RED), false, new FileSearchCallback() {
            @Override
            public void onError(IOException e) {
            }

            @Override
            public void onFile(File file) {
                saved.set(file);
            }

            @Override
            public void onComplete() {
            }
        });
        // The save may report later, so the test idles until onFile fires.
        TestSupport.idleUntil(() -> saved.get() != null, 20000);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Pictures").getAbsolutePath(), saved.get().getParent());
        assertTrue(saved.get().length() > 0);
        // A media id with no row in the MediaStore provider resolves to null.
        assertNull(UriPathResolver.getPath(activity, Uri.parse("content://media/external/images/media/99")));
    }

    @Test
    public void inputStreamLoaderHandsGlideTheEntrySlice() throws Exception {
        byte[] firstEntry = {1, 2, 3};
        byte[] secondEntry = {4, 5, 6, 7};
        File cache = ImageFiles.imageCache(new File(RuntimeEnvironment.getApplication().getCacheDir(), "imgcache"), firstEntry, secondEntry);
        ExtendedFileItem item = new ExtendedFileItem();
        item.path = cache.getPath();
        // A 4-byte header, the first 20-byte head, the first entry's 3 data bytes and the second
        // 20-byte head add up to 47, where the second entry's 4 bytes begin.
        item.offset = 4 + 20 + 3 + 20;
        item.dataLength = 4;
        item.cacheKey = "_index_" + item.offset;
        AtomicReference<byte[]> slice = new AtomicReference<>();
        // The assertion below reads the slice without idling, so it expects the callback to have
        // run before loadData returns.
        new InputStreamLoader().buildLoadData(item, 10, 10, new Options()).fetcher.loadData(Priority.NORMAL,
                new DataFetcher.DataCallback<InputStream>() {
                    @Override
                    public void onDataReady(InputStream data) {
                        try {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            data.transferTo(out);
                            slice.set(out.toByteArray());
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                    }
                });
        // Only the second entry's bytes come back, so the fetcher stops after dataLength bytes
        // instead of reading to the end of the file.
        assertEquals(Arrays.toString(secondEntry), Arrays.toString(slice.get()));
    }

    @Test
    public void storesKeepValuesNodesAndRemoveAFieldWithItsChildren() {
        PaperKeyValueStore store = new PaperKeyValueStore(RuntimeEnvironment.getApplication());
        store.b("user/name", "Ann");
        store.b("user/age", 30);
        store.b("username", true);
        store.b("user", 5L);
        store.d("user", new HashSet<>(Arrays.asList("/name", "/age")));
        store.d("username", new HashSet<>());
        // A second instance over the same application must see everything written through the
        // first, so the values outlive the object.
        PaperKeyValueStore reopened = new PaperKeyValueStore(RuntimeEnvironment.getApplication());
        assertEquals("Ann", reopened.get("user/name"));
        assertEquals(30, reopened.get("user/age"));
        // The expected key set holds user, user/name, user/age and username, with username kept
        // apart from the user prefix.
        assertEquals(new HashSet<>(Arrays.asList("user", "user/name", "user/age", "username")), reopened.c());
        // Removing user must drop its child keys as well, while username, which shares the prefix
        // but has no slash, stays.
        reopened.remove("user");
        assertNull(reopened.get("user/name"));
        assertNull(reopened.get("user"));
        assertEquals(true, reopened.get("username"));
        assertEquals(new HashSet<>(Arrays.asList("username")), reopened.c());

        // Nothing writes these preferences in this test, so the expected values equal the defaults
        // passed in.
        assertTrue(PrefsManager.getInstance().getBoolean("isFilterImageBySize", true));
        assertEquals(10240, PrefsManager.getInstance().getInt("FilterImageSize", 10240));

        SharedPrefsStore prefs = new SharedPrefsStore(RuntimeEnvironment.getApplication());
        prefs.putString("k", "text");
        // A string stored under k, read as an int, yields the given default of 7.
        assertEquals(7, prefs.getInt("k", 7));
        assertEquals("text", prefs.getString("k", null));
    }

    @Test
    public void weakHandlerRunsPostedWorkUnlessRemoved() {
        List<String> ran = new ArrayList<>();
        Runnable first = () -> ran.add("first");
        Runnable second = () -> ran.add("second");
        WeakHandler handler = new WeakHandler();
        handler.post(first);
        handler.post(second);
        handler.removeCallbacks(second);
        handler.postDelayed(new WeakRunnable(first), 10);
        // Idling 20 ms runs both immediate posts and the one due at 10 ms. second was removed
        // first, so only two entries appear, both from first.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals(List.of("first", "first"), ran);
    }
}
