/*
 * Asks the referrer service for the install referrer once, keeps the answer in the store, and adds
 * the kept value to request params. Until fetchReferrer has stored a referrer, addParams adds no
 * referrer field.
 */
package app.source;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.prefs.PrefsStore;
import app.source.param.ParamSource;

/**
 * The install referrer, read once from the store's referrer service and kept.
 */
public class AttributionSource implements ParamSource {
    private static final String REFERRER_KEY = "installReferrer";

    private final Context context;
    private final PrefsStore prefs;

    public AttributionSource(Context context, PrefsStore prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * Blocks until the referrer service answers; an unavailable service stores nothing.
     */
    public void fetchReferrer() {
        // Any stored value, even an empty one, skips a new request.
        if (prefs.contains(REFERRER_KEY)) {
            return;
        }
        // The latch turns the service's callbacks into a wait; both the setup and the disconnect
        // callback count it down.
        final CountDownLatch done = new CountDownLatch(1);
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            // Only an OK answer stores the referrer; with any other code the
                            // connection ends and nothing is stored.
                            prefs.putString(REFERRER_KEY, client.getInstallReferrer().getInstallReferrer());
                        }
                        client.endConnection();
                    } catch (Exception e) {
                    }
                    done.countDown();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    done.countDown();
                }
            });
            // Blocks the calling thread at most 5 seconds; on a timeout nothing is stored, so the
            // next call asks again.
            done.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    @Override
    public void addParams(Map<String, String> params) {
        String referrer = prefs.getString(REFERRER_KEY, null);
        if (referrer != null && referrer.length() > 0) {
            params.put("referrer", referrer);
        }
    }
}
