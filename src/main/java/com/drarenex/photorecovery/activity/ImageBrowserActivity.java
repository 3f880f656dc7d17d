/*
 * Shows one scanned photo passed in the intent and offers two actions, a full preview and an
 * open-with chooser. Each button first asks AdManager to show a rewarded ad; the listener
 * registered for that ad runs the action on reward, and when no ad is shown the action runs at
 * once. Image-cache entries are read from their slice of a cache file, while plain items load from
 * their path.
 */
package com.drarenex.photorecovery.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.drarenex.photorecovery.AdManager;
import com.drarenex.photorecovery.R;
import com.drarenex.photorecovery.scan.ExtendedFileItem;
import com.drarenex.photorecovery.scan.FileItem;
import com.drarenex.photorecovery.util.ImageHelper;
import com.drarenex.photorecovery.util.InputStreamLoader;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Shows one found photo; its preview and open-with actions each come after a rewarded ad.
 */
public class ImageBrowserActivity extends Activity {
    public static final String EXTRA_ITEM = "item";

    private FileItem item;
    private ImageView imageView;
    /**
     * Held in fields because AdManager gets only weak references; the fields keep both listeners
     * reachable for as long as this activity lives.
     */
    private final PreviewRewardListener previewRewardListener = new PreviewRewardListener();
    private final OpenWithRewardListener openWithRewardListener = new OpenWithRewardListener();

    public class PreviewRewardListener implements OnUserEarnedRewardListener {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            showFullImage();
        }
    }

    public class OpenWithRewardListener implements OnUserEarnedRewardListener {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            openWith();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        // The item arrives serialized in the intent under EXTRA_ITEM.
        item = (FileItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        imageView = findViewById(R.id.image);
        AdManager adManager = AdManager.getInstance(this);
        adManager.setImageBrowserRewardListener(new WeakReference<>(previewRewardListener));
        adManager.setImageBrowserAdListener(new WeakReference<>(openWithRewardListener));
        findViewById(R.id.preview).setOnClickListener(v -> {
            // A false return means no ad was shown, so the preview opens without a reward.
            if (!adManager.showRewardedInterstitial(2, new WeakReference<Activity>(this))) {
                showFullImage();
            }
        });
        findViewById(R.id.open_with).setOnClickListener(v -> {
            if (!adManager.showRewardedInterstitial(1, new WeakReference<Activity>(this))) {
                openWith();
            }
        });
    }

    private void showFullImage() {
        // Glide loads image-cache entries through the loader App registered for ExtendedFileItem;
        // other items go to ImageHelper by path.
        if (item instanceof ExtendedFileItem) {
            Glide.with(this).load(item).into(imageView);
        } else {
            ImageHelper.getInstance().loadImage(this, imageView, item.path);
        }
    }

    /**
     * The viewer gets a content uri with read permission; an image-cache entry is first written
     * out to the cache folder on its own.
     */
    private void openWith() {
        File file = new File(item.path);
        if (item instanceof ExtendedFileItem) {
            // The copy's name joins the source file name, the entry's cache key and its extension,
            // so entries of one cache file get distinct names.
            file = new File(getCacheDir(), file.getName() + ((ExtendedFileItem) item).cacheKey + item.extension);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(InputStreamLoader.readEntry((ExtendedFileItem) item));
            } catch (IOException e) {
                // A failed copy opens no chooser.
                return;
            }
        }
        // The authority must match a FileProvider the app declares, with the file's folder among
        // its paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        // Read permission travels with the uri so the chosen viewer can open it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(view, "Open with"));
    }
}
