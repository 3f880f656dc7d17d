/*
 * Finds image files on each path returned by StorageUtils.getStorageVolumePaths and reports them
 * to the recovery activity while a cancellable progress dialog is shown. startScan starts three
 * worker threads, then a background walk that queues one task per directory, breadth-first,
 * followed by one end marker per worker. Each worker takes tasks from the shared blocking queue,
 * detects images by their file headers (including entries packed inside image cache files),
 * applies the size and time filters read from preferences, and posts each directory's batch to the
 * main thread through the handler with a rising sequence number. On that thread the batches are
 * merged into results, the activity's count and list are refreshed and progress is computed from
 * the sequence number. When the last worker exits, the handler sorts the results, closes the
 * dialog and tells the activity the scan is finished; getResults then serves filtered and sorted
 * views of the shared items.
 */
package com.drarenex.photorecovery.scan2;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarenex.photorecovery.PrefsManager;
import com.drarenex.photorecovery.activity.Recovery2Activity;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.scan.FileItem;
import com.drarenex.photorecovery.scan.KeywordFilter;
import com.drarenex.photorecovery.util.FileUtils;
import com.drarenex.photorecovery.util.StorageUtils;
import com.drarenex.photorecovery.util.StreamUtils;
import com.drarenex.photorecovery.widget.ConfirmDialog;
import com.drarenex.photorecovery.widget.LoadingDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class PhotoScanner {

    /**
     * Carries worker batches (what 2) and the finish signal (what 1) back to the thread that built
     * the scanner, so results and the dialog are updated there rather than on the workers.
     */
    private final ScanHandler handler;
    private Recovery2Activity activity;
    /**
     * One filter per storage root, keyed "all" plus the volume index; each holds the root path and
     * the excluded path fragments used by the directory walk.
     */
    private Map<String, KeywordFilter> searchRoots = new HashMap();
    /**
     * Items found so far, appended in batch arrival order and re-sorted by category then size
     * descending when an image cache batch arrives and when the scan ends. getResults hands out
     * these same objects.
     */
    private List<FileItem> results;
    /**
     * Scan states. The walk and the workers check only for STATE_STOPPED; STATE_SEARCHING and
     * STATE_QUIT_PENDING only decide whether the progress dialog may be reopened.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SEARCHING = 1;
    private static final int STATE_DONE = 2;
    private static final int STATE_MAX = 3;
    private static final int STATE_MIN = 1;
    /**
     * Directories visited by the walk, counted on the background thread; it serves as the progress
     * denominator only once mIsTotalDirCountGeted is set, since before that it is still growing.
     */
    private int dirCount = 0;
    /**
     * Last sequence number handed out by sendResults; reset to 0 for each scan, so the first batch
     * carries 1.
     */
    private int messageSeq = 0;
    private static final int STATE_QUIT_PENDING = 2;
    private static final int STATE_STOPPED = 3;
    /**
     * Set when the walk completes; switches progress from the fixed estimate to the real directory
     * count.
     */
    private boolean mIsTotalDirCountGeted = false;
    /**
     * Last percentage shown, kept between 0 and 99; once the real count is in use it never goes
     * down.
     */
    private int progress = 0;
    private int state = PhotoScanner.STATE_IDLE;
    private Object lock = new Object();
    /**
     * Size and time filters are loaded from preferences in initFilter; a value of -1 means that
     * filter is off.
     */
    private boolean mIsFilterBySize = true;
    private boolean mIsFilterByTime = false;
    /**
     * Default window is the last seven days: 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still
     * fits in an int before it is widened for the subtraction.
     */
    private long mFilterImageStartTime = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
    private long mFilterImageEndTime = System.currentTimeMillis();
    /**
     * Default minimum size: 10 * 1024 = 10240 bytes.
     */
    private int mFilterImageSize = 10*1024;
    /**
     * While true, each non-empty batch refreshes the activity's list; it turns false once results
     * pass 40 items, and an image cache batch turns it back on.
     */
    private boolean refreshFlag = true;
    /**
     * Number of live worker threads; the worker that brings it to 0 sends the finish message.
     */
    private int runningThreads = 0;
    /**
     * Shared work queue: the walk is the only producer, the three ScanThreads consume, and end
     * markers tell each worker to stop.
     */
    private LinkedBlockingQueue<DirScanTask> queue;
    /**
     * Null until showSearchDialog runs, and set back to null after a dialog button is pressed;
     * progress updates are skipped while it is null.
     */
    private LoadingDialog progressDialog;

    /**
     * The handler is created here, so its messages run on the Looper of the thread that constructs
     * the scanner. Filters are read once here; startScan does not reload them.
     */
    public PhotoScanner(Recovery2Activity activity) {
        this.activity = activity;
        this.handler = new ScanHandler(this);
        this.initFilter();
        this.results = new ArrayList();
        this.queue = new LinkedBlockingQueue<DirScanTask>();
    }

    /**
     * Writes happen under the scanner's monitor, the same one that guards the thread counter and
     * the sequence number.
     */
    private void setState(final int state) {
        synchronized (this) {
            this.state = state;
        }
    }

    /**
     * Each stored value falls back to the field default. Turning a filter off replaces its bounds
     * with -1, which matchesFilter reads as a pass: any non-negative size is at least -1, and a
     * time bound of -1 skips the time check entirely.
     */
    private void initFilter() {
        this.mIsFilterBySize = PrefsManager.getInstance().getBoolean("isFilterImageBySize", this.mIsFilterBySize);
        this.mFilterImageSize = PrefsManager.getInstance().getInt("FilterImageSize", this.mFilterImageSize);
        if (!this.mIsFilterBySize) {
            this.mFilterImageSize = -1;
        }
        this.mIsFilterByTime = PrefsManager.getInstance().getBoolean("isFilterImageByTime", this.mIsFilterByTime);
        this.mFilterImageStartTime = PrefsManager.getInstance().getLong("FilterImageStartTime", this.mFilterImageStartTime);
        this.mFilterImageEndTime = PrefsManager.getInstance().getLong("FilterImageEndTime", this.mFilterImageEndTime);
        if (!this.mIsFilterByTime) {
            this.mFilterImageStartTime = -1L;
            this.mFilterImageEndTime = -1L;
        }
    }

    /**
     * Groups items by ascending category. Within a category, order 2 puts larger files first; any
     * other value puts smaller files first.
     */
    private void sortBySize(final List<FileItem> list, final int order) {
        if (list == null) {
            return;
        }
        // Equal sizes compare as 0, so Collections.sort, which is stable, keeps such items in
        // their existing order.
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(final FileItem ri1, final FileItem ri2) {
                if (ri1.category < ri2.category) {
                    return -1;
                }
                if (ri1.category > ri2.category) {
                    return 1;
                }
                if (ri1.size == ri2.size) {
                    return 0;
                }
                if (order == 2) {
                    return (ri1.size <= ri2.size) ? 1 : -1;
                }
                return (ri1.size <= ri2.size) ? -1 : 1;
            }
        });
    }

    /**
     * Same grouping as sortBySize, but keyed on lastModified: order 2 puts newest first, any other
     * value puts oldest first.
     */
    private void sortByTime(final List<FileItem> list, final int order) {
        if (list == null) {
            return;
        }
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(final FileItem ri1, final FileItem ri2) {
                if (ri1.category < ri2.category) {
                    return -1;
                }
                if (ri1.category > ri2.category) {
                    return 1;
                }
                if (ri1.lastModified == ri2.lastModified) {
                    return 0;
                }
                if (order == 2) {
                    return (ri1.lastModified <= ri2.lastModified) ? 1 : -1;
                }
                return (ri1.lastModified <= ri2.lastModified) ? -1 : 1;
            }
        });
    }

    /**
     * Same grouping as sortBySize with order 2: categories ascending, larger files first inside
     * each. Used when the scan ends and when an image cache batch arrives.
     */
    private void sortResults() {
        if (this.results == null) {
            return;
        }
        Collections.sort(this.results, new Comparator<FileItem>() {
            @Override
            public int compare(final FileItem ri1, final FileItem ri2) {
                if (ri1.category < ri2.category) {
                    return -1;
                }
                if (ri1.category > ri2.category) {
                    return 1;
                }
                if (ri1.size == ri2.size) {
                    return 0;
                }
                return (ri1.size <= ri2.size) ? 1 : -1;
            }
        });
    }

    /**
     * Runs the directory walk on an RxJava io thread. Items and errors are ignored;
     * scanDirectories only signals completion, which observeOn delivers on the main thread, where
     * the flag is set so later progress uses the final dirCount.
     */
    private void startSearch() {
        this.dirCount = 0;
        this.setState(PhotoScanner.STATE_SEARCHING);
        Observable.<String>create(sub -> this.scanDirectories(sub))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(final String s) {
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable t) {
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                PhotoScanner.this.mIsTotalDirCountGeted = true;
                            }
                        });
    }

    /**
     * Shares the lock with threadFinished and resetRunning.
     */
    private int incrementThreads() {
        synchronized (this) {
            return ++this.runningThreads;
        }
    }

    /**
     * Read without the lock; the walk and the workers poll it to notice STATE_STOPPED.
     */
    private int getState() {
        return this.state;
    }

    // Detects the image type from the file header; returns null for anything that is not a PNG, JPEG or image cache file.
    private static String getImageExtension(final File file) {
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            final byte[] array = new byte[4];
            fileInputStream = new FileInputStream(file);
            // Fewer than four readable bytes means no signature can be checked.
            if (fileInputStream.read(array, 0, 4) != 4) {
                return null;
            }
            // PNG: the eight-byte signature 89 'P' 'N' 'G' 0D 0A 1A 0A, checked in two four-byte
            // reads.
            if ((array[0] & 0xFF) == 0x89) {
                if ((array[1] & 0xFF) != 0x50 || (array[2] & 0xFF) != 0x4E || (array[3] & 0xFF) != 0x47) {
                    return null;
                }
                if (fileInputStream.read(array, 0, 4) != 4) {
                    return null;
                }
                if ((array[0] & 0xFF) == 0xD && (array[1] & 0xFF) == 0xA && (array[2] & 0xFF) == 0x1A && (array[3] & 0xFF) == 0xA) {
                    return ".png";
                }
                return null;
            }
            else if ((array[0] & 0xFF) == 0xFF && (array[1] & 0xFF) == 0xD8) {
                // If the next marker is APP1 (FF E1, usually Exif) the file is accepted at once.
                // Otherwise it must end with the end-of-image marker FF D9: available() gives the
                // bytes left after the four read, so skipping all but two leaves the last two.
                // Example: a 1000-byte file has 996 left, skips 994 and reads bytes 998 and 999.
                if ((array[2] & 0xFF) != 0xFF || (array[3] & 0xFF) != 0xE1) {
                    fileInputStream.skip(fileInputStream.available() - 2);
                    fileInputStream.read(array, 0, 2);
                    if ((array[0] & 0xFF) != 0xFF || (array[1] & 0xFF) != 0xD9) {
                        return null;
                    }
                }
                return ".jpg";
            }
            else {
                // Image cache files are recognised by a fixed four-byte value at the start.
                if ((array[0] & 0xFF) != 0x10 || (array[1] & 0xFF) != 0x85 || (array[2] & 0xFF) != 0x24 || (array[3] & 0xFF) != 0xBD) {
                    return null;
                }
                return ".imgcache";
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * which == 1 is the "Sure" button and stops the scan. Any other answer reopens the progress
     * dialog, but only while the search is still running.
     */
    private void onQuitConfirm(final DialogInterface dialogInterface, final int which) {
        if (which == 1) {
            dialogInterface.dismiss();
            this.setState(PhotoScanner.STATE_STOPPED);
        }
        else if (this.getState() == PhotoScanner.STATE_SEARCHING) {
            this.showSearchDialog("");
        }
    }

    /**
     * which == 0 opens the quit confirmation. Any other button only marks the quit as pending. The
     * field is cleared either way, so progress updates stop until showSearchDialog runs again.
     */
    private void onSearchDialogClick(final DialogInterface dialogInterface, final int which) {
        if (which == 0) {
            this.confirmQuit();
        }
        else {
            if (this.getState() == PhotoScanner.STATE_SEARCHING) {
                this.setState(PhotoScanner.STATE_QUIT_PENDING);
            }
            dialogInterface.dismiss();
        }
        this.progressDialog = null;
    }

    /**
     * Breadth-first walk that is also the producer. Every root and every non-excluded subdirectory
     * becomes one queued task. dirCount ends as the number of directories visited, which equals
     * the number of tasks queued unless the scan is stopped, which ends the walk early.
     */
    private void scanDirectories(final Subscriber<? super String> sub) {
        final LinkedList<String> list = new LinkedList<String>();
        // Each root is walked fully before the next; its own task is queued before any of its
        // subdirectories.
        for (Map.Entry<String, KeywordFilter> next : this.searchRoots.entrySet()) {
            list.add(next.getValue().rootPath);
            this.queue.add(new DirScanTask(next.getValue().rootPath, false, mFilterImageSize, mFilterImageStartTime, mFilterImageEndTime));
            // Stopping only ends the walk early; the end markers below are still queued, so
            // workers blocked in take() wake up and exit.
            while (list.size() > 0 && this.getState() != PhotoScanner.STATE_STOPPED) {
                ++this.dirCount;
                final String s = list.getFirst();
                list.removeFirst();
                // listFiles returns null for unreadable paths; such a directory still counts in
                // dirCount but adds no children.
                final File[] listFiles = new File(s).listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; ++i) {
                        final String absolutePath = listFiles[i].getAbsolutePath();
                        // Exclusion is decided by the root's KeywordFilter; an excluded directory
                        // is neither queued nor descended into.
                        if (listFiles[i].isDirectory() && !next.getValue().isExcluded(absolutePath)) {
                            list.add(absolutePath);
                            this.queue.add(new DirScanTask(absolutePath, false, mFilterImageSize, mFilterImageStartTime, mFilterImageEndTime));
                        }
                    }
                }
            }
        }
        // one end marker for each of the three scan threads
        for (int j = 0; j < 3; ++j) {
            // Markers go in after every directory task, so in FIFO order no worker meets one
            // before all real tasks have been taken.
            this.queue.add(new DirScanTask("", true, 0L, 0, 0));
        }
        // This completion is what sets mIsTotalDirCountGeted on the main thread.
        sub.onCompleted();
    }

    /**
     * Runs from handler message 1, after the last worker has exited. Results are sorted before the
     * activity is told, so the final list is by category then size descending. Returning to idle
     * also keeps onQuitConfirm from reopening the dialog.
     */
    private void onSearchFinished() {
        this.sortResults();
        this.dismissDialog();
        this.setState(PhotoScanner.STATE_IDLE);
        this.activity.onScanFinished();
        this.activity.refreshResults();
    }

    /**
     * seq is the sequence number of this batch. Each batch is one scanned directory, so seq is
     * also the number of directories finished so far.
     */
    private void onResultsReceived(final int seq, final int imgCacheFlag, final List<FileItem> list) {
        if (this.results == null) {
            return;
        }
        // Empty batches still advance progress through seq.
        if (list.size() > 0) {
            this.results.addAll(list);
            // A directory with an image cache file triggers a full re-sort and forces a list
            // refresh even past the 40-item cutoff.
            if (imgCacheFlag == 1) {
                this.sortResults();
                this.refreshFlag = true;
            }
            if (this.refreshFlag) {
                this.activity.refreshResults();
            }
            // Example: with 35 results, a batch of 10 makes 45; this batch still refreshes the
            // list, while later ones only update the count.
            if (this.results.size() > 40) {
                this.refreshFlag = false;
            }
        }
        this.activity.updateFoundCount(this.results.size());
        if (this.progressDialog != null) {
            // Until the walk finishes the total is unknown, so progress is estimated against 5000
            // directories and capped at 99: seq 250 gives 5. Afterwards seq 400 of 800 directories
            // gives 50, and a value below one already shown is ignored, so the bar does not jump
            // back when the estimate is replaced.
            final int assumedDirCount = 5000;
            int progress;
            if (this.mIsTotalDirCountGeted) {
                progress = seq * 100 / this.dirCount;
                if (progress > this.progress) {
                    this.progress = progress;
                }
            }
            else {
                progress = seq * 100 / assumedDirCount;
                if (progress > 99) {
                    progress = 99;
                }
                this.progress = progress;
            }
            // 100 is never shown; onSearchFinished closes the dialog instead.
            if (this.progress > 99) {
                this.progress = 99;
            }
            this.progressDialog.updateProgress(String.format(Locale.getDefault(), "%d files scanned - Please wait...", this.results.size()), this.progress);
        }

    }

    /**
     * Called from the three workers. The lock makes each sequence number unique and posts the
     * messages in sequence order. arg2 is 1 when the directory held an image cache file; the
     * task's own list is posted as the message object.
     */
    private void sendResults(final List<FileItem> list, final boolean hasImgCache) {
        synchronized (this) {
            ++this.messageSeq;
            final Message message = new Message();
            message.arg1 = this.messageSeq;
            if (hasImgCache) {
                message.arg2 = 1;
            }
            else {
                message.arg2 = 0;
            }
            message.what = 2;
            message.obj = list;
            this.handler.sendMessage(message);
        }
    }

    /**
     * The answer goes to onQuitConfirm, which either stops the scan or reopens the progress
     * dialog.
     */
    private void confirmQuit() {
        new ConfirmDialog(activity, "Tips", "Scanning recovery photos, are you sure you want to quit?", "Cancel", "Sure").showWithListener((dialogInterface, i) -> this.onQuitConfirm(dialogInterface, i));
    }

    /**
     * Called once by each worker as it exits. The decrement and check share the lock with
     * incrementThreads, so only the worker that brings the count to 0 sends message 1, which runs
     * onSearchFinished.
     */
    private void threadFinished() {
        synchronized (this) {
            --this.runningThreads;
            if (this.runningThreads == 0) {
                this.handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Clears the count from any earlier scan before the new workers are counted.
     */
    private void resetRunning() {
        synchronized (this) {
            this.runningThreads = 0;
        }
    }

    /**
     * Each call creates a fresh dialog and stores it, which turns progress updates back on. Back
     * is ignored and touches outside do not cancel, so leaving takes the dialog's button.
     */
    public void showSearchDialog(final String s) {
        this.progressDialog = new LoadingDialog(activity, "Scanning photo data...", "Scanning photo data for you, please wait...", "Cancel") {
            @Override
            public void onBackPressed() {
            }
        };
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.showWithListener((dialogInterface, i) -> this.onSearchDialogClick(dialogInterface, i));
    }

    /**
     * Resets every per-scan counter, builds one search root per storage volume with fixed excluded
     * path fragments, then starts the workers before the walk, so tasks are taken as soon as they
     * are queued.
     */
    public void startScan(){
        this.results.clear();
        this.dirCount = 0;
        this.messageSeq = 0;
        this.mIsTotalDirCountGeted = false;
        this.progress = 0;
        this.refreshFlag = true;
        ArrayList<String> list = StorageUtils.getStorageVolumePaths(activity);
        // Keys use the volume index, so a later scan replaces the root stored under the same
        // index.
        for (int i = 0; i < list.size(); ++i) {
            KeywordFilter filter = new KeywordFilter("all", list.get(i), 0, new ArrayList());
            filter.addExcludedPath("sns_ad_landingpages");
            filter.addExcludedPath("weibo/.wbadcache");
            filter.addExcludedPath("com.tencent.tmgp.sgame/files");
            filter.addExcludedPath("com.tencent.news/files");
            filter.addExcludedPath("PhotoRecovery");
            searchRoots.put("all" + i, filter);
        }

        this.queue.clear();
        this.resetRunning();
        // Each thread is counted before it starts, so the count already reads 3 before any worker
        // can finish.
        for (int j = 0; j < 3; ++j) {
            final Thread t = new ScanThread(this);
            this.incrementThreads();
            t.start();
        }
        this.startSearch();
        this.showSearchDialog("");
    }

    /**
     * type picks a category: "whatsapp", "facebook", "phone" or "other"; empty or any other string
     * returns every item. Returned items have checked cleared, and since they are the scanner's
     * own objects this clears them in results too. A non-zero time sorts by lastModified (2 newest
     * first), otherwise a non-zero size sorts by size (2 largest first); with both 0 the order is
     * that of results.
     */
    public List<FileItem> getResults(String type, int time, int size) {
        if (TextUtils.isEmpty(type)) {
            type = "all";
        }

        List<FileItem> results1 = new ArrayList<>();

        if (results == null) {
            return results1;
        }

        if (type.equals("whatsapp")) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).category == FileItem.TYPE_WHATSAPP) {
                    results.get(i).checked = false;
                    results1.add(results.get(i));
                }
            }
        } else if (type.equals("facebook")) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).category == FileItem.TYPE_FACEBOOK) {
                    results.get(i).checked = false;
                    results1.add(results.get(i));
                }
            }
        } else if (type.equals("phone")) {
            for (int i = 0; i < results.size(); i++) {
                // "phone" covers both image-cache entries and files under /DCIM.
                if (results.get(i).category == FileItem.TYPE_DCIM || results.get(i).category == FileItem.TYPE_IMG_CACHE) {
                    results.get(i).checked = false;
                    results1.add(results.get(i));
                }
            }
        } else if (type.equals("other")) {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).category == FileItem.TYPE_OTHER) {
                    results.get(i).checked = false;
                    results1.add(results.get(i));
                }
            }
        } else {
            results1.addAll(results);
            for (int i = 0; i < results1.size(); i++) {
                results1.get(i).checked = false;
            }
        }
        if (time == 0 && size == 0) {
            return results1;
        }
        if (time != 0) {
            sortByTime(results1, time);
        } else {
            sortBySize(results1, size);
        }
        return results1;
    }

    /**
     * Does nothing if no dialog was created or the activity is already destroyed.
     */
    public void dismissDialog() {
        if (this.progressDialog != null) {
            if (this.activity != null && !this.activity.isDestroyed()) {
                this.progressDialog.dismiss();
            }
        }
    }

    public void onDestroy() {
        // Stops the walk and the workers, and drops pending progress and finish messages so none
        // reach the activity after it is gone.
        this.setState(PhotoScanner.STATE_STOPPED);
        this.handler.removeCallbacksAndMessages(null);
        if (this.progressDialog != null) {
            this.progressDialog.release();
        }
    }

    /**
     * Holds the scanner weakly, so a queued message does not keep it reachable; once it is
     * collected, messages are dropped. what 1 runs onSearchFinished, what 2 passes arg1 as the
     * sequence number, arg2 as the cache flag and obj as the batch to onResultsReceived.
     */
    private static class ScanHandler extends Handler {
        private WeakReference<PhotoScanner> scannerRef;

        public ScanHandler(final PhotoScanner scanner) {
            this.scannerRef = new WeakReference<>(scanner);
        }

        public void handleMessage(final Message message) {
            switch (message.what) {
                case 1: {
                    if (this.scannerRef.get() != null) {
                        this.scannerRef.get().onSearchFinished();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.scannerRef.get() != null) {
                        this.scannerRef.get().onResultsReceived(message.arg1, message.arg2, (List)message.obj);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * One unit of queued work: a directory to scan with the filter bounds copied in when it is
     * queued, or an end marker. Matches accumulate in items, which is posted to the main thread as
     * one batch.
     */
    private static class DirScanTask implements Runnable {

        private String dirPath;
        private boolean isEndMarker;
        private List<FileItem> items;
        private long minSize;
        private long endTime;
        private long startTime;

        public DirScanTask(final String dirPath, final boolean isEndMarker, final long minSize, final long startTime, final long endTime) {
            this.dirPath = dirPath;
            this.isEndMarker = isEndMarker;
            this.items = new ArrayList<FileItem>();
            this.minSize = minSize;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        // An image cache file holds a 4-byte header followed by entries of a 20-byte head and the image data.
        private int parseImgCache(final File file) {
            FileInputStream fins = null;
            int count = 0;
            try {
                final String dirPath = file.toString();
                final long lastModified = file.lastModified();
                long offset = 0L;
                final byte[] headArr = new byte[20];
                fins = new FileInputStream(file);
                // Skips the 4-byte file header.
                fins.skip(4L);
                offset += 4L;
                while (fins.read(headArr, 0, 20) == 20) {
                    offset += 20L;
                    // The entry's data length is the little-endian int at bytes 16 to 19 of its
                    // head; a zero length ends parsing.
                    final int dataLength = StreamUtils.readIntLE(headArr, 16);
                    if (dataLength == 0) {
                        break;
                    }
                    // Every entry is checked against the cache file's own lastModified, the only
                    // time read here, and against its data length for size.
                    if (this.matchesFilter(dataLength, lastModified)) {
                        final ExtendedFileItem item = new ExtendedFileItem();
                        item.path = dirPath;
                        item.size = dataLength;
                        item.lastModified = lastModified;
                        item.extension = ".jpg";
                        // offset now points at this entry's first data byte, past its head.
                        // Example: the first head covers bytes 4 to 23, so data starts at 24 and
                        // the key is "_index_24"; with a length of 5000 the next head starts at
                        // 5024 and its data at 5044.
                        item.offset = offset;
                        item.dataLength = dataLength;
                        item.cacheKey = "_index_" + offset;
                        this.items.add(item);
                        ++count;
                    }
                    // The data is skipped whether or not it matched, keeping offset aligned with
                    // the stream position.
                    fins.skip(dataLength);
                    offset += dataLength;
                }
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            finally {
                if (fins != null) {
                    try {
                        fins.close();
                    }
                    catch (IOException ex3) {
                        ex3.printStackTrace();
                    }
                }
            }
            // A read error ends parsing; entries added before it are kept.
            return count;
        }

        /**
         * Example: minSize 10240 rejects a 9000-byte file; with either time bound at -1 only the
         * size matters.
         */
        public boolean matchesFilter(final long size, final long lastModified) {
            return size >= this.minSize && (this.startTime == -1L || this.endTime == -1L || (lastModified >= this.startTime && lastModified <= this.endTime));
        }

        public boolean isEndMarker() {
            return this.isEndMarker;
        }

        public void run() {

        }

        /**
         * Called by a worker for each task it takes. The 30 ms sleep comes first, even for end
         * markers.
         */
        public void scan(final PhotoScanner scanner) {

            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.isEndMarker) {
                return;
            }
            File[] subfiles;
            final File file = new File(this.dirPath);
            // Any exception inside this block drops the directory's batch without sending a
            // message.
            try {
                subfiles = file.listFiles();

                // An unreadable directory sends no batch, so it uses up no sequence number.
                if (subfiles == null) {
                    return;
                }

                boolean hasImgCache = false;
                int fileType = FileItem.TYPE_OTHER;

                String absPath = file.getAbsolutePath();
                // The category comes from the directory path. "/DCIM" is matched case-sensitively
                // and is checked first; "whatsapp" and "facebook" are matched in any case.
                // Anything else is TYPE_OTHER.
                if (absPath.contains("/DCIM")) {
                    fileType = FileItem.TYPE_DCIM;
                } else if (absPath.toLowerCase().contains("whatsapp")) {
                    fileType = FileItem.TYPE_WHATSAPP;
                } else if (absPath.toLowerCase().contains("facebook")) {
                    fileType = FileItem.TYPE_FACEBOOK;
                }

                for (int i = 0; i < subfiles.length; ++i) {
                    final File subfile = subfiles[i];
                    if (subfile.isFile()) {
                        final String extension = PhotoScanner.getImageExtension(subfile);
                        if (!TextUtils.isEmpty(extension)) {
                            if (extension.equals(".imgcache")) {
                                // Cache entries are appended to items by parseImgCache, and the
                                // flag makes the main thread re-sort when this batch arrives.
                                this.parseImgCache(subfile);
                                hasImgCache = true;
                            }
                            else {
                                final FileItem item = new FileItem();
                                item.path = subfile.toString();
                                item.size = FileUtils.getFileSize(subfile);
                                item.lastModified = subfile.lastModified();
                                item.extension = extension;
                                item.category = fileType;
                                // Non-image files and filtered-out images are left out; the batch
                                // may end up empty but is still sent.
                                if (this.matchesFilter(item.size, item.lastModified)) {
                                    this.items.add(item);
                                }
                            }
                        }
                    }
                }
                // The list itself is handed to the main thread; the task is not queued again.
                scanner.sendResults(this.items, hasImgCache);
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Worker loop: takes tasks until it sees an end marker or the scan is stopped, then reports
     * that it has exited. If it is interrupted it also exits and reports.
     */
    private class ScanThread extends Thread {
        private PhotoScanner scanner;

        public ScanThread(final PhotoScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take() blocks while the queue is empty, so workers wait for the walk to
                    // produce more directories.
                    DirScanTask task = queue.take();
                    // A stop is noticed only when the next task is taken; the task taken at that
                    // moment is not scanned.
                    if (task.isEndMarker() || scanner.getState() == PhotoScanner.STATE_STOPPED) {
                        break;
                    }
                    task.scan(scanner);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Reached after a marker, a stop or an interrupt, so each of these exits lowers the
            // running count.
            scanner.threadFinished();
        }
    }

}
