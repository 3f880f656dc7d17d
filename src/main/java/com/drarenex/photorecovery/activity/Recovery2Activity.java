/*
 * Scans for photos, lists the found items in a grid and saves the checked ones to the public
 * pictures folder. updateFoundCount, refreshResults and onScanFinished update the screen from
 * outside, and refreshResults swaps in a new result list that the adapter reads through the items
 * field. A tap toggles an item's checked flag, a long tap opens it in ImageBrowserActivity, and
 * the recover button shows a rewarded ad whose reward, or a failure to show it, leads to
 * recoverChecked.
 */
package com.drarenex.photorecovery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarenex.photorecovery.AdManager;
import com.drarenex.photorecovery.R;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.scan.FileItem;
import com.drarenex.photorecovery.scan2.PhotoScanner;
import com.drarenex.photorecovery.util.FileSearchCallback;
import com.drarenex.photorecovery.util.ImageHelper;
import com.drarenex.photorecovery.util.InputStreamLoader;
import com.drarenex.photorecovery.widget.multicolumnlist.MultiColumnListAdapter;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: scans for photos, shows them in a grid and recovers the checked ones.
 */
public class Recovery2Activity extends Activity {

    /**
     * The reward of the recovery ad recovers the checked photos.
     */
    public class RewardListener implements OnUserEarnedRewardListener {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            recoverChecked();
        }
    }

    private PhotoScanner scanner;
    /**
     * Replaced as a whole by refreshResults; the adapter, the click handlers and recoverChecked
     * all index this field, so they see the new list.
     */
    private List<FileItem> items = new ArrayList<>();
    private ResultsAdapter adapter;
    private TextView foundCountView;
    private TextView statusView;
    /**
     * Counts files saved in the current recoverChecked run; reset at its start.
     */
    private int recoveredCount;
    /**
     * Kept in a field since AdManager holds it only through a weak reference.
     */
    private final RewardListener rewardListener = new RewardListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);
        foundCountView = findViewById(R.id.found_count);
        statusView = findViewById(R.id.status);
        ListView listView = findViewById(R.id.results);
        adapter = new ResultsAdapter(listView);
        adapter.setOnItemClickListener((parent, view, position, id) -> {
            // Flips the flag and redraws, so the cell's dimmed look follows the checked state.
            items.get(position).checked = !items.get(position).checked;
            adapter.notifyDataSetChanged();
        });
        adapter.setOnItemLongClickListener((view, position) -> {
            // The item travels to the browser as a serialized extra.
            startActivity(new Intent(this, ImageBrowserActivity.class).putExtra(ImageBrowserActivity.EXTRA_ITEM, items.get(position)));
            return true;
        });
        listView.setAdapter(adapter);
        findViewById(R.id.recover).setOnClickListener(v -> recover());

        scanner = new PhotoScanner(this);
        scanner.startScan();
    }

    public void updateFoundCount(int count) {
        foundCountView.setText(String.format(Locale.getDefault(), "%d photos found", count));
    }

    public void refreshResults() {
        // Asks the scanner for a fresh list with the arguments "all", 0 and 0 and redraws the grid
        // from it.
        items = scanner.getResults("all", 0, 0);
        adapter.notifyDataSetChanged();
    }

    public void onScanFinished() {
        statusView.setText("Scan finished");
    }

    private void recover() {
        AdManager adManager = AdManager.getInstance(this);
        // The listener is registered before the ad is asked for, so a reward from this ad reaches
        // recoverChecked.
        adManager.setRecoveryListener(new WeakReference<>(rewardListener));
        // When no ad is shown the call returns false and recovery runs without one.
        if (!adManager.showRewardedInterstitial(0, new WeakReference<Activity>(this))) {
            recoverChecked();
        }
    }

    /**
     * Saves each checked photo into the pictures folder.
     */
    private void recoverChecked() {
        recoveredCount = 0;
        // Every recovered file goes to the public pictures folder of external storage.
        String parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        for (FileItem item : items) {
            if (!item.checked) {
                continue;
            }
            // Items that can't be read or decoded are skipped without a message and aren't
            // counted.
            Bitmap bitmap = decode(item);
            if (bitmap == null) {
                continue;
            }
            // The base name is the source file name, plus the cache key for an image-cache entry,
            // plus a trailing underscore; a plain item at /x/IMG_1.jpg gives "IMG_1.jpg_".
            String name = new File(item.path).getName() + (item instanceof ExtendedFileItem ? ((ExtendedFileItem) item).cacheKey : "") + "_";
            ImageHelper.saveBitmap(this, parent, name, bitmap, true, new FileSearchCallback() {
                @Override
                public void onError(IOException e) {
                    statusView.setText("Recovery failed: " + e.getMessage());
                }

                @Override
                public void onFile(File file) {
                    // Each saved file raises the count and rewrites the status, so the last
                    // message shows this run's total.
                    recoveredCount++;
                    statusView.setText(String.format(Locale.getDefault(), "%d photos recovered", recoveredCount));
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Plain items decode from their path, image-cache entries from the bytes readEntry returns; a
     * read failure gives null, as does BitmapFactory for data it can't decode.
     */
    static Bitmap decode(FileItem item) {
        if (!(item instanceof ExtendedFileItem)) {
            return BitmapFactory.decodeFile(item.path);
        }
        try {
            byte[] data = InputStreamLoader.readEntry((ExtendedFileItem) item);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        scanner.onDestroy();
        super.onDestroy();
    }

    private class ResultsAdapter extends MultiColumnListAdapter {
        ResultsAdapter(ListView listView) {
            super(listView);
        }

        @Override
        protected int getItemCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when the list is replaced.
            return position;
        }

        @Override
        protected View createView(Context ctx) {
            ImageView view = new ImageView(ctx);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The minimum height is the column width from MultiColumnListAdapter, so each cell is
            // at least as tall as a column is wide.
            view.setMinimumHeight(columnWidth);
            return view;
        }

        @Override
        protected void bindView(View view, int position, Object itemData) {
            FileItem item = (FileItem) itemData;
            ImageView imageView = (ImageView) view;
            // Checked items show at half opacity.
            imageView.setAlpha(item.checked ? 0.5f : 1f);
            // Image-cache entries load through Glide's registered loader, plain files through
            // ImageHelper by path.
            if (item instanceof ExtendedFileItem) {
                Glide.with(Recovery2Activity.this).load(item).into(imageView);
            } else {
                ImageHelper.getInstance().loadImage(Recovery2Activity.this, imageView, item.path);
            }
        }
    }
}
