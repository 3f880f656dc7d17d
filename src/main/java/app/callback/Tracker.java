/*
 * Records app events, purchases, conversion-value updates and ad-revenue impressions, and sends
 * them with attribution and deeplink lookups as HTTP requests built from a shared set of common
 * parameters. A single instance, made by the getInstance overloads, owns the parameter sources, a
 * session id, a per-key send-time map used for throttling and a keyed queue of pending work. Each
 * public call first checks the throttle. When no connect has succeeded yet, it queues its work
 * under a composite key and starts a ConnectTask. Once ConnectTask succeeds, the connected flag is
 * set and flushPending replays every queued entry through the same public methods, which then run
 * an EventTask, ConversionTask, AttributionTask or DeeplinkTask on the thread pool. Failed sends
 * put their entry back in the queue for the next flush.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigKeys;
import app.config.SubscriptionConfig;
import app.config.ValidEvents;
import app.identity.AdIdFetcher;
import app.identity.TenjinUtils;
import app.identity.worker.ReferrerHelper;
import app.mediation.json.AppLovinJson;
import app.mediation.json.HyperBidJson;
import app.mediation.json.IronSourceJson;
import app.mediation.json.PayloadParser;
import app.mediation.json.TopOnJson;
import app.prefs.SharedPrefsStore;
import app.revenue.AdRevenueKeys;
import app.revenue.QueuedEvent;
import app.source.AdIdInfo;
import app.source.AdvertisingIdSource;
import app.source.AttributionSource;
import app.source.InstallReferrerSource;
import app.source.PrivacyConfig;
import app.source.param.ParamSource;

public class Tracker {

    /**
     * The one shared instance; it is created by the first getInstance call that has a non-null
     * context and key, and later calls reuse it.
     */
    private static Tracker instance;

    /**
     * Static, so setStore on any reference changes the value getStore returns for the whole
     * process.
     */
    private static StoreType store;
    private static final int MAX_ATTEMPTS = 5;
    public static final String DEFERRED_DEEPLINK_URL_KEY = "deferred_deeplink_url";
    /**
     * Set while handleDeeplinkResponse is handling a response, so a second response that arrives
     * at the same time returns at once without posting a callback.
     */
    private static final AtomicBoolean attributionInFlight = new AtomicBoolean(false);
    /**
     * Static connection state: false until a ConnectTask succeeds, and set back to false when a
     * later one fails. While it is false, events are queued instead of sent.
     */
    private static final AtomicBoolean connected = new AtomicBoolean(false);
    private static final AtomicBoolean deeplinkRequested = new AtomicBoolean(false);
    public static String customSource = "";
    /**
     * Parameter sources that add their entries to every request. More are appended when the
     * advertising-id fetch completes, so later requests may carry more entries than earlier ones.
     */
    private final List<ParamSource> sources;

    /**
     * Holds the opt-in/opt-out state and the allowed or blocked parameter names; it filters every
     * common parameter map before signing.
     */
    private final PrivacyConfig privacyConfig = new PrivacyConfig();
    private Context context;
    /**
     * A random UUID made once per instance and sent as session_id; it is also part of every
     * ad-revenue key, so the same payload in another session gets another key.
     */
    private String sessionId;
    private String apiKey;
    private String deeplinkUrl = null;
    private String secretKey;
    private Integer appVersion;
    private boolean organic = false;
    private SubscriptionConfig config;
    private AsyncTask connectTask = null;
    /**
     * Minimum gap in milliseconds between two sends of the "connect" key; setConnectInterval
     * changes it.
     */
    private long connectIntervalMs = 30000L;
    /**
     * Minimum gap in milliseconds between two sends of any other key.
     */
    private long eventIntervalMs = 1000;
    /**
     * Maps each event key to the time in milliseconds of its last accepted send. shouldThrottle
     * reads and writes it, and successful or replayed sends remove entries.
     */
    private Map<String, Long> lastSentTimes = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Queue of QueuedEvent values keyed by composite event key, in insertion order. Every
     * check-then-put on it runs inside synchronized (pendingEvents), so one key never holds two
     * entries.
     */
    private Map<String, Object> pendingEvents = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /**
     * Last non-empty deeplink response, flattened to string pairs; each deeplink callback receives
     * it, including callbacks for later responses that could not be parsed.
     */
    private Map<String, String> attributionData = new HashMap<String, String>();
    /**
     * Last non-empty attribution response, reduced to four fields; each attribution callback
     * receives it.
     */
    private Map<String, String> attributionParams = new HashMap<String, String>();
    private ReferrerHelper referrerHelper;
    private AdIdFetcher adIdFetcher;
    /**
     * Lock shared by the background advertising-id fetch and ConnectTask, so a connect request is
     * never built while a fetch holds the lock.
     */
    private final Object syncLock;
    private ConsentCallback pendingDeeplinkCallback;

    public enum StoreType {
        unspecified, googleplay, amazon, other
    }

    /**
     * Adds the instance's session id and the current wall-clock time in milliseconds as sent_at;
     * sent_at differs on each call, so every request's signature differs.
     */
    private void addSessionParams(Map<String, String> params) {
        params.put("session_id", this.sessionId);
        Date currentDate = new Date();
        params.put("sent_at", String.valueOf(currentDate.getTime()));
    }

    /**
     * Gates every ad-revenue entry point on the boolean that config holds under MOPUB_ILRD_KEY;
     * when it reads false, the track methods return without sending or queueing.
     */
    private boolean isPermitted() {
        Boolean isGranted = config.getBoolean(ConfigKeys.MOPUB_ILRD_KEY);
        if (!isGranted) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the queue entry from a failed task. Ad-impression tasks hit the default case and
     * are queued under the task's key and type.
     */
    private boolean retryFailedEvent(EventTask task) {
        // Switches on the eventType string set by the EventTask constructor, so the failed task
        // goes back into the queue under the same key its send used.
        return switch (task.eventType) {
            case "eventName" -> this.queueEvent(task.eventName);
            case "eventNameValue" -> this.queueValueEvent(task.eventName, task.stringValue);
            case "eventNameIntValue" -> this.queueIntEvent(task.eventName, task.intValue);
            case "eventNameTransaction" ->
                    this.queueTransaction(task.productId,
                            task.currency,
                            task.quantity,
                            task.price);
            case "eventNameTransactionData" -> this.queueTransactionData(task.productId, task.currency, task.quantity, task.price, task.receipt, task.signature);

            default -> this.queueAdImpression(task.eventKey, task.eventType, task.mediation, task.adPayload);
        };
    }

    /**
     * Queues an ad-impression payload under a key the caller already built. A duplicate key
     * returns false and keeps the existing entry, so repeated failures of one impression never
     * stack up.
     */
    private boolean queueAdImpression(String key, String eventType, String mediation, JSONObject adPayload) {
        synchronized (this.pendingEvents) {
            if (this.pendingEvents.containsKey(key)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(mediation, eventType, adPayload);
            this.pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * True only after an AdIdFetcher exists and reports that it has finished. AttributionTask and
     * DeeplinkTask check it before requesting /v0/user.
     */
    private boolean isAdIdFetched() {
        return this.adIdFetcher != null && this.adIdFetcher.isFinished().get();
    }

    /**
     * Queues a plain named event under AdRevenueKeys.eventKey. The check and the insert share the
     * map lock, so two threads racing on the same name add just one entry.
     */
    private boolean queueEvent(String eventName) {
        synchronized (this.pendingEvents) {
            String eventKey = AdRevenueKeys.eventKey(eventName);
            if (this.pendingEvents.containsKey(eventKey)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(eventName);
            this.pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * Queues a named event with an integer value under the key from AdRevenueKeys.withIndex, so
     * the same name with different values makes separate entries.
     */
    private boolean queueIntEvent(String eventName, int value) {
        synchronized (this.pendingEvents) {
            String eventKey = AdRevenueKeys.withIndex(eventName, value);
            if (this.pendingEvents.containsKey(eventKey)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(eventName, value);
            this.pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * Queues a pending attribution or deeplink request together with its callback, keyed by the
     * request tag, so at most one of each kind waits in the queue.
     */
    private boolean queueCallback(String eventKey, BaseCallback callback) {
        synchronized (this.pendingEvents) {
            if (this.pendingEvents.containsKey(eventKey)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(eventKey, callback);
            this.pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }

    /**
     * Queues a named event with a string value under the joined name/value key; it returns false
     * if that pair is already waiting.
     */
    private boolean queueValueEvent(String eventName, String value) {
        synchronized (this.pendingEvents) {
            String eventKey = AdRevenueKeys.joinKey(eventName, value);
            if (this.pendingEvents.containsKey(eventKey)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(eventName, value);
            this.pendingEvents.put(eventKey, queuedEvent);
            return true;
        }
    }


    /**
     * Queues a purchase without receipt data under its price key; the four arguments must match
     * exactly for a later call to count as a duplicate.
     */
    private boolean queueTransaction(String productId, String currencyCode, int quantity, double unitPrice) {
        synchronized (this.pendingEvents) {
            String key = AdRevenueKeys.buildPriceKey(productId, currencyCode, quantity, unitPrice);
            if (this.pendingEvents.containsKey(key)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(productId, currencyCode, quantity, unitPrice);
            this.pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * Runs on the main thread after an attribution or deeplink task. A response that parses as a
     * non-empty JSON object removes the queued request; a null, empty or unparsable response
     * queues the callback, so the next successful connect runs the request again.
     */
    private void handleEventResult(String payload, String eventKey, BaseCallback callback) {
        if (this.hasJsonPayload(payload)) {
            removeQueuedEvent(eventKey);
            return;
        }

        queueCallback(eventKey, callback);
    }

    /**
     * Queues a purchase with its receipt and signature. Callers pass them already URL-encoded, and
     * the key is built from those encoded strings.
     */
    private boolean queueTransactionData(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
        synchronized (this.pendingEvents) {
            String key = AdRevenueKeys.buildLabelledPriceKey(productId, currencyCode, quantity, unitPrice, receipt, signature);
            if (this.pendingEvents.containsKey(key)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(productId, currencyCode, quantity, unitPrice, receipt, signature);
            this.pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    /**
     * Replays every queued entry after a successful connect. Each branch first removes the entry's
     * send time so the replayed call is not throttled, and then calls the public method that
     * builds the request. Since connected is true by then, those calls send at once instead of
     * queueing again.
     */
    private void flushPending() {
        synchronized (this.pendingEvents) {
            for (Map.Entry<String, Object> pair : this.pendingEvents.entrySet()) {
                final QueuedEvent queuedEvent = (QueuedEvent) pair.getValue();
                String eventType = queuedEvent.getType();
                // The type strings match the ones set by the QueuedEvent and EventTask
                // constructors; an entry whose type matches no branch is dropped by the clear
                // below without being sent.
                if (eventType.equals("eventName")) {
                    this.clearSendTime(AdRevenueKeys.eventKey(queuedEvent.getEventName()));
                    this.trackEvent(queuedEvent.getEventName());
                    continue;
                }
                if (eventType.equals("eventNameValue")) {
                    String key = AdRevenueKeys.joinKey(queuedEvent.getEventName(), queuedEvent.getStringValue());
                    this.clearSendTime(key);
                    this.trackEvent(queuedEvent.getEventName(), queuedEvent.getStringValue());
                    continue;
                }
                if (eventType.equals("eventNameIntValue")) {
                    String key = AdRevenueKeys.withIndex(queuedEvent.getEventName(), queuedEvent.getIntValue());
                    this.clearSendTime(key);
                    this.trackEvent(queuedEvent.getEventName(), queuedEvent.getIntValue());
                    continue;
                }
                if (eventType.equals("eventNameTransaction")) {
                    String key =
                            AdRevenueKeys.buildPriceKey(queuedEvent.getProductId(), queuedEvent.getCurrency(), queuedEvent.getQuantity(), queuedEvent.getPrice());
                    this.clearSendTime(key);
                    this.trackTransaction(queuedEvent.getProductId(), queuedEvent.getCurrency(), queuedEvent.getQuantity(), queuedEvent.getPrice());
                    continue;
                }
                if (eventType.equals("eventNameTransactionData")) {
                    String key = AdRevenueKeys.buildLabelledPriceKey(queuedEvent.getProductId(), queuedEvent.getCurrency(), queuedEvent.getQuantity(), queuedEvent.getPrice(),
                            queuedEvent.getReceipt(), queuedEvent.getSignature());
                    this.clearSendTime(key);
                    // The queued receipt and signature are already encoded, so they are sent as
                    // they are instead of going through trackTransactionData again.
                    new EventTask(queuedEvent.getProductId(), queuedEvent.getCurrency(), queuedEvent.getQuantity(), queuedEvent.getPrice(),
                            queuedEvent.getReceipt(), queuedEvent.getSignature()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    continue;
                }
                if (eventType.equals("eventGetDeeplink")) {
                    this.clearSendTime("eventGetDeeplink");
                    this.getDeeplink(queuedEvent.getDeeplinkCallback());
                    continue;
                }
                if (eventType.equals("eventGetAttributionInfo")) {
                    this.clearSendTime("eventGetAttributionInfo");
                    this.getAttributionInfo(queuedEvent.getAttributionCallback());
                    continue;
                }
                // Ad-impression entries go back through their track method, so the permission
                // check in isPermitted runs again at replay time.
                if (eventType.equals("eventAdImpressionDataAppLovin")) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.trackAppLovin(queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("eventAdImpressionDataIronSource")) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.trackIronSource(queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("eventAdImpressionDataHyperBid")) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.trackHyperBid(queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("eventAdImpressionDataAdMob")) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.trackAdMob(queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("eventAdImpressionDataTopOn")) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.trackTopOn(queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("eventAdImpressionData") && queuedEvent.getMediation() != null) {
                    String key =
                            AdRevenueKeys.buildAdRevenueKey(queuedEvent.getMediation(), queuedEvent.getAdPayload(), this.sessionId);
                    this.clearSendTime(key);
                    this.sendAdEvent(queuedEvent.getMediation(), queuedEvent.getAdPayload());
                    continue;
                }
                if (eventType.equals("requestConversionUpdate")) {
                    this.clearSendTime(AdRevenueKeys.eventKey(queuedEvent.getEventName()));
                    this.requestConversionUpdate(queuedEvent.getIntValue());
                }
            }
            // The whole queue is emptied after the loop. An event whose replayed send fails is put
            // back later by its task's onPostExecute, on the main thread, not by this loop.
            this.pendingEvents.clear();
        }
    }

    /**
     * Plain string concatenation: the configured base host must already carry the scheme and must
     * not end with a slash, because every path here starts with one.
     */
    private String hostUrl(String path) {
        return this.config.getString(ConfigKeys.BASE_HOST_KEY) + path;
    }

    /**
     * Signs the finished map with an HMAC keyed by secretKey and stores it under "signature";
     * instances built without a secret key send unsigned requests.
     */
    private void addSignature(Map<String, String> params) {
        if (this.secretKey != null) {
            String sig = TenjinUtils.hmacSignature(params, this.secretKey);
            params.put("signature", sig);
        }
    }

    /**
     * Overwrites any earlier time for the key, which starts a new throttle window.
     */
    private boolean recordSendTime(String key) {
        Date date = new Date();
        this.lastSentTimes.put(key, date.getTime());
        return true;
    }

    /**
     * Removing the time lets the next call with this key pass shouldThrottle at once.
     */
    private boolean clearSendTime(String key) {
        if (this.lastSentTimes.containsKey(key)) {
            this.lastSentTimes.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Removes a queued entry after its send succeeds. It is called from onPostExecute without
     * taking the map lock, so its check and removal are two separate steps.
     */
    private boolean removeQueuedEvent(String key) {
        if (this.pendingEvents.containsKey(key)) {
            this.pendingEvents.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Each source writes its own entries into the same map in list order, so a later source
     * overwrites an earlier one that uses the same key.
     */
    private void addSourceParams(Map<String, String> params) {
        for (final ParamSource source : this.sources) {
            source.addParams(params);
        }
    }

    /**
     * Returns true only when the same key was sent within its window: connectIntervalMs (default
     * 30000) for "connect", eventIntervalMs (default 1000) for everything else. A first call
     * records the time and lets the call through. For example, a key sent at t=0 and again at
     * t=400 is dropped; at t=1200 the call passes and its time starts the next window.
     */
    private boolean shouldThrottle(String eventKey) {
        if (this.lastSentTimes.containsKey(eventKey)) {
            Date now = new Date();
            long elapsed = now.getTime() - this.lastSentTimes.get(eventKey);
            boolean isConnect = eventKey.equals("connect");
            long limit = isConnect ? this.connectIntervalMs : this.eventIntervalMs;

            if (elapsed < limit) {
                return true;
            }
            // The passing call after an expiry starts the new window.
            recordSendTime(eventKey);
            return false;
        }
        recordSendTime(eventKey);
        return false;
    }

    /**
     * Runs on the AttributionTask background thread. It keeps only ad_network, campaign_name,
     * campaign_id and advertising_id, storing null for any that are missing, and it replaces
     * attributionParams only when the response object is non-empty.
     */
    private void handleAttributionResponse(ResultCallback callback, String responseText) {
        Map<String, String> map = new HashMap<String, String>();

        if (responseText != null) {
            try {
                JSONObject jsonResponse = new JSONObject(responseText);
                // An empty object such as {} leaves the previous attributionParams in place, and
                // the callback then receives those older values.
                if (jsonResponse.length() > 0) {
                    map.put("ad_network", jsonResponse.optString("ad_network", null));
                    map.put("campaign_name", jsonResponse.optString("campaign_name", null));
                    map.put("campaign_id", jsonResponse.optString("campaign_id", null));
                    map.put("advertising_id", jsonResponse.optString("advertising_id", null));
                    this.attributionParams = map;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callback always runs on the main looper, even when parsing failed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(Tracker.this.attributionParams);
            }
        });
    }

    /**
     * Runs on the DeeplinkTask background thread. It copies every top-level field of the response
     * as a string and posts the consent callback, with the organic flag and first-launch state, to
     * the main thread.
     */
    private void handleDeeplinkResponse(final ConsentCallback callback, String response, final boolean isFirstLaunch) {
        // Guards the response being handled; it is cleared once the callback is posted.
        if (!attributionInFlight.compareAndSet(false, true)) {
            return;
        }

        // A fresh map is filled for each response, so attributionData never mixes fields from two
        // responses.
        Map<String, String> map = new HashMap<String, String>();

        if (response != null) {
            try {
                JSONObject deeplinkResponse = new JSONObject(response);
                if (deeplinkResponse.length() > 0) {
                    JSONArray keys = deeplinkResponse.names();
                    for (int i = 0; i < keys.length(); i++) {
                        map.put(keys.getString(i), deeplinkResponse.getString(keys.getString(i)));
                    }
                    this.attributionData = map;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The organic flag starts from whether an install referrer has been recorded as sent,
            // stored in the preferences that ConnectTask writes.
            SharedPreferences prefs = this.context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            this.organic = prefs.getBoolean("tenjinInstallReferrerSent", false);

            if (map.get("ad_network") != null) {
                this.organic = !Objects.equals(map.get("ad_network"), "organic");
            }
        }

        // Posting copies nothing: the callback reads organic and attributionData when it runs, so
        // a response handled in between can change what it sees.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConsent(Tracker.this.organic, isFirstLaunch, Tracker.this.attributionData);
            }
        });
        attributionInFlight.set(false);
    }

    /**
     * Decodes the URL up to three times and re-encodes the first result that stays the same when
     * decoded again. For example, "a%2520b" decodes to "a%20b" and then to "a b" twice, so "a b"
     * is encoded as "a+b". A plain "abc" is already stable and comes back as "abc". If none of the
     * steps is stable, the raw URL is encoded as it is.
     */
    private String normalizeDeeplink(String rawUrl) {
        try {
            String first = URLDecoder.decode(rawUrl, "UTF-8");
            String second = URLDecoder.decode(first, "UTF-8");
            String third = URLDecoder.decode(second, "UTF-8");

            // Re-encode the first decoding step that is already stable; otherwise fall back to the raw URL
            if (rawUrl.equals(first)) {
                return URLEncoder.encode(first, "UTF-8");
            } else if (first.equals(second)) {
                return URLEncoder.encode(second, "UTF-8");
            } else if (second.equals(third)) {
                return URLEncoder.encode(third, "UTF-8");
            } else {
                return URLEncoder.encode(rawUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the UTF-8 charset is unsupported; the deeplink_url parameter is then
        // an empty string.
        return "";
    }

    public void optIn() {
        this.privacyConfig.optIn();
    }

    public void setAllowedParams(String[] passedParams) {
        this.privacyConfig.setAllowed(passedParams);
    }

    public void optOut() {
        this.privacyConfig.optOut();
    }

    public void setBlockedParams(String[] passedParams) {
        this.privacyConfig.setBlocked(passedParams);
    }

    /**
     * Returns null, creating nothing, when the context or key is null. After the first successful
     * call, the arguments of later calls are ignored, but each call still rebuilds and restarts
     * the advertising-id fetch.
     */
    public static Tracker getInstance(final Context context, final String apiKey) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, null, null);
        }
        // Each call replaces adIdFetcher, so a caller that checked isAdIdFetched before this call
        // may see it reset to an unfinished fetcher.
        instance.initSdkComponents();
        return instance;
    }

    public static Tracker getInstance(final Context context, final String apiKey, int appVersion) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, null, Integer.valueOf(appVersion));
        }
        instance.initSdkComponents();
        return instance;
    }

    public static Tracker getInstance(final Context context, final String apiKey, final Integer appVersion) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, null, appVersion);
        }
        instance.initSdkComponents();
        return instance;
    }

    public static Tracker getInstance(final Context context, final String apiKey, final String secretKey) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, secretKey, null);
        }
        instance.initSdkComponents();
        return instance;
    }

    public static Tracker getInstance(final Context context, final String apiKey, final String secretKey, int appVersion) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, secretKey, Integer.valueOf(appVersion));
        }
        instance.initSdkComponents();
        return instance;
    }

    public static Tracker getInstance(final Context context, final String apiKey, final String secretKey, final Integer appVersion) {
        if (context == null || apiKey == null) {
            return null;
        }
        if (instance == null) {
            instance = new Tracker(context, apiKey, secretKey, appVersion);
        }
        instance.initSdkComponents();
        return instance;
    }

    /**
     * Builds the sources from the given context and then keeps only the application context, so
     * the singleton does not hold on to a shorter-lived component such as an Activity.
     */
    private Tracker(final Context context, final String apiKey, final String secretKey, final Integer appVersion) {
        this(createSources(context), apiKey, secretKey, appVersion);
        this.context = context.getApplicationContext();
    }

    /**
     * Sets up the per-instance state without a context; the public path always sets the context
     * right after this constructor returns.
     */
    private Tracker(final List<ParamSource> sources, final String apiKey, final String secretKey, final Integer appVersion) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.appVersion = appVersion;
        this.syncLock = new Object();
        // A new instance gets a new session id, which changes every ad-revenue key built from it.
        this.sessionId = UUID.randomUUID().toString();
        this.config = new SubscriptionConfig();
        this.sources = sources;

        TenjinUtils.lastRunMillis = new Date().getTime();
    }

    /**
     * Returns null for any string that is not a JSON object; sendAdEvent then sends nothing.
     */
    private JSONObject parseJson(String ads) {
        JSONObject adsObj = null;
        try {
            adsObj = new JSONObject(ads);
        } catch (JSONException ignored) {

        }
        return adsObj;
    }

    public void setAppVersion(int version) {
        this.appVersion = Integer.valueOf(version);
    }

    public void setAppVersion(Integer version) {
        this.appVersion = version;
    }

    /**
     * Each request starts from an empty map filled with the common parameters; callers add their
     * own fields afterwards.
     */
    private Map<String, String> createParams() {
        return addCommonParams(new HashMap<String, String>());
    }

    /**
     * Order matters: sources, session, app version and deeplink are added first, the privacy
     * filter then removes what it must, and the signature is computed last over the filtered map.
     * If any step throws, the map is returned with whatever the steps before it added.
     */
    private Map<String, String> addCommonParams(Map<String, String> map) {
        try {
            this.addSourceParams(map);
            this.addSessionParams(map);
            this.addAppVersion(map);
            this.addDeeplink(map);
            // The filter returns a map that replaces the local reference, so callers must use the
            // returned map and not the one they passed in.
            map = this.privacyConfig.filter(map);
            // The signature is added after filtering, so it covers exactly the parameters that
            // remain to be sent.
            this.addSignature(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * A version of 0 is treated like null, and app_subversion is left out.
     */
    private void addAppVersion(Map<String, String> params) {
        if (this.appVersion != null && this.appVersion.intValue() != 0) {
            params.put("app_subversion", String.valueOf(this.appVersion));
        }
    }

    /**
     * Once set by connect, the deeplink URL stays and goes out with every later request of this
     * instance.
     */
    private void addDeeplink(Map<String, String> params) {
        if (this.deeplinkUrl != null) {
            params.put("deeplink_url", normalizeDeeplink(this.deeplinkUrl));
        }
    }

    /**
     * Holds the install-referrer source and the stored advertising-id source at startup; the fetch
     * callback adds its results later.
     */
    private static List<ParamSource> createSources(final Context context) {
        // Copy-on-write: requests read the list on other threads while the ad-id fetch appends.
        final List<ParamSource> ls = new CopyOnWriteArrayList<>();
        ls.add(new InstallReferrerSource(context));
        ls.add(new AdvertisingIdSource(new SharedPrefsStore(context)));
        return ls;
    }

    public void connect() {
        this.connect(null, null);
    }

    public void connect(final String deeplinkUrl) {
        this.connect(deeplinkUrl, null);
    }

    /**
     * Applies the privacy mode only when it is "optin" or "optout" in any letter case; other
     * values leave the privacy state as it is. A null deeplink keeps the URL set by an earlier
     * call.
     */
    public void connect(final String deeplinkUrl, final String privacyMode) {
        if (privacyMode != null) {
            if (privacyMode.toLowerCase().equals("optin")) {
                this.optIn();
            } else if (privacyMode.toLowerCase().equals("optout")) {
                this.optOut();
            }
        }
        if (deeplinkUrl != null) {
            this.deeplinkUrl = deeplinkUrl;
        }
        // The throttle records a time even when a connect is already running, so a call inside the
        // interval is dropped whatever the task state.
        if (!this.shouldThrottle("connect")) {
            // At most one ConnectTask runs at a time; ConnectTask's onPostExecute sets the field
            // back to null.
            if (this.connectTask == null) {
                this.connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Queues a conversion-value update under its indexed key, with the same key and lock rules as
     * the other queue methods.
     */
    private boolean queueConversion(final int conversionValue) {
        synchronized (this.pendingEvents) {
            final String key = AdRevenueKeys.withIndex("requestConversionUpdate", conversionValue);
            if (this.pendingEvents.containsKey(key)) {
                return false;
            }
            final QueuedEvent queuedEvent = new QueuedEvent(key, "requestConversionUpdate", conversionValue);
            this.pendingEvents.put(key, queuedEvent);
            return true;
        }
    }

    public static StoreType getStore() {
        return Tracker.store;
    }

    /**
     * True only for text that parses as a JSON object with at least one field; null, "", "{}" and
     * non-JSON text all give false.
     */
    private boolean hasJsonPayload(final String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            final JSONObject jsonResponse = new JSONObject(response);
            return jsonResponse.length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setStore(final StoreType storeType) {
        Tracker.store = storeType;
    }

    /**
     * Takes effect on the next connect call, since shouldThrottle reads the field each time.
     */
    public void setConnectInterval(long connectInterval) {
        this.connectIntervalMs = connectInterval;
    }

    public void sendAdEvent(final String mediation, final JSONObject adsData) {
        // A string that was not JSON reaches here as null, and nothing is sent.
        if (adsData == null) {
            return;
        }
        new EventTask(mediation, adsData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Builds the payload from the two raw objects and sends it through the JSONObject overload, so
     * the permission check runs at both levels.
     */
    public void trackAdMob(Object adRevenueData, Object mediationData) {
        if (isPermitted()) {
            trackAdMob(PayloadParser.createJson(adRevenueData, mediationData));
        }
    }


    public void trackAdMobJson(String ads) {
        if (isPermitted()) {
            trackAdMob(parseJson(ads));
        }
    }

    public void trackAdMob(JSONObject adsData) {
        if (isPermitted()) {
            sendAdEvent("admob", adsData);
        }
    }

    /**
     * A purchase is dropped without queueing unless the product id and currency are non-empty, the
     * currency is in ValidEvents.names, and the quantity is at least 1. A price of 0 or below is
     * not checked.
     */
    public void trackTransaction(String productId, String currencyCode, int quantity, double unitPrice) {
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) || !ValidEvents.names.contains(currencyCode) || quantity <= 0) {
            return;
        }
        final String key = AdRevenueKeys.buildPriceKey(productId, currencyCode, quantity, unitPrice);
        if (this.shouldThrottle(key)) {
            return;
        }
        // Both branches queue; only the branch with no connect running starts one, so a connect
        // already in flight flushes this entry when it succeeds.
        if (!connected.get()) {
            if (this.connectTask != null) {
                this.queueTransaction(productId, currencyCode, quantity, unitPrice);
            } else {
                this.queueTransaction(productId, currencyCode, quantity, unitPrice);
                this.connect();
            }
        } else {
            // Goes to /v0/purchase. On failure the task queues the purchase again under the same
            // price key.
            new EventTask(productId, currencyCode, quantity, unitPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void trackAppLovin(Object rawData) {
        if (isPermitted()) {
            trackAppLovin(AppLovinJson.createJson(context, rawData));
        }
    }

    /**
     * The receipt and signature are URL-encoded before they are validated, and the encoded forms
     * are used for the key, the queue and the request. If the UTF-8 charset is unsupported, the
     * call falls back to a plain transaction without them.
     */
    public void trackTransactionData(String productId, String currencyCode, int quantity, double unitPrice, String receipt, String signature) {
        String encodedReceipt, encodedSignature;
        try {
            encodedReceipt = URLEncoder.encode(receipt, "UTF-8");
            encodedSignature = URLEncoder.encode(signature, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.trackTransaction(productId, currencyCode, quantity, unitPrice);
            return;
        }
        // The same validation as trackTransaction. It runs after encoding, so an invalid purchase
        // is still dropped here.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(currencyCode) || !ValidEvents.names.contains(currencyCode) || quantity <= 0) {
            return;
        }
        final String key = AdRevenueKeys.buildLabelledPriceKey(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);
        if (this.shouldThrottle(key)) {
            return;
        }
        if (!connected.get()) {
            if (this.connectTask != null) {
                this.queueTransactionData(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);
            } else {
                this.queueTransactionData(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature);
                this.connect();
            }
        } else {
            new EventTask(productId, currencyCode, quantity, unitPrice, encodedReceipt, encodedSignature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void trackAppLovinJson(String ads) {
        if (isPermitted()) {
            trackAppLovin(parseJson(ads));
        }
    }

    /**
     * Unlike the purchase methods, a throttled value is still sent when the same key is waiting in
     * the queue, which lets a replay go through.
     */
    public void requestConversionUpdate(int conversionValue) {
        final String key = AdRevenueKeys.withIndex("requestConversionUpdate", conversionValue);
        if (this.shouldThrottle(key) && !this.isQueued(key)) {
            return;
        }
        // When connected, the value is posted directly to /v0/conversion-values; otherwise it is
        // queued and sent after the next successful connect.
        if (connected.get()) {
            new ConversionTask(conversionValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        this.queueConversion(conversionValue);
        if (this.connectTask == null) {
            this.connect();
        }
    }

    public void trackAppLovin(JSONObject adsData) {
        if (isPermitted()) {
            sendAdEvent("applovin", adsData);
        }
    }

    public void trackHyperBid(Object rawData) {
        if (isPermitted()) {
            trackHyperBid(HyperBidJson.createJson(rawData));
        }
    }

    public void trackHyperBidJson(String ads) {
        if (isPermitted()) {
            trackHyperBid(parseJson(ads));
        }
    }

    public void trackHyperBid(JSONObject adsData) {
        if (isPermitted()) {
            sendAdEvent("hyperbid", adsData);
        }
    }

    public void trackIronSource(Object rawData) {
        if (isPermitted()) {
            trackIronSource(IronSourceJson.createJson(rawData));
        }
    }

    public void trackIronSourceJson(String ads) {
        if (isPermitted()) {
            trackIronSource(parseJson(ads));
        }
    }

    public void trackIronSource(JSONObject adsData) {
        if (isPermitted()) {
            sendAdEvent("ironsource", adsData);
        }
    }

    public void trackTopOn(Object rawData) {
        if (isPermitted()) {
            trackTopOn(TopOnJson.createJson(rawData));
        }
    }

    public void trackTopOnJson(String ads) {
        if (!isPermitted()) {
            return;
        }
        JSONObject adsObj = null;
        try {
            adsObj = new JSONObject(ads);
            trackTopOn(adsObj);
        } catch (JSONException ignored) {
        }

    }

    public void trackTopOn(JSONObject adsData) {
        if (isPermitted()) {
            sendAdEvent("topon", adsData);
        }
    }

    /**
     * Empty or null names are ignored. A name sent within the last eventIntervalMs is dropped
     * unless the same key is still queued, in which case it goes through again.
     */
    public void trackEvent(final String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        final String key = AdRevenueKeys.eventKey(eventName);
        if (this.shouldThrottle(key) && !this.isQueued(key)) {
            return;
        }
        // While disconnected, the event waits in the queue. Only the branch with no connect
        // running starts one, because a running connect flushes the queue when it succeeds.
        if (!connected.get()) {
            if (this.connectTask != null) {
                this.queueEvent(eventName);
            } else {
                this.queueEvent(eventName);
                this.connect();
            }
        } else {
            new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void trackEvent(final String eventName, final int intValue) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        final String key = AdRevenueKeys.withIndex(eventName, intValue);
        if (this.shouldThrottle(key) && !this.isQueued(key)) {
            return;
        }
        if (!connected.get()) {
            if (this.connectTask != null) {
                this.queueIntEvent(eventName, intValue);
            } else {
                this.queueIntEvent(eventName, intValue);
                this.connect();
            }
        } else {
            new EventTask(eventName, intValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Both the name and the value must be non-empty; the key joins them, so the same name with
     * another value is throttled and queued separately.
     */
    public void trackEvent(final String eventName, final String stringValue) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(stringValue)) {
            return;
        }
        final String key = AdRevenueKeys.joinKey(eventName, stringValue);
        if (this.shouldThrottle(key) && !this.isQueued(key)) {
            return;
        }
        if (!connected.get()) {
            if (this.connectTask != null) {
                this.queueValueEvent(eventName, stringValue);
            } else {
                this.queueValueEvent(eventName, stringValue);
                this.connect();
            }
        } else {
            new EventTask(eventName, stringValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Builds a new source over the stored preferences on every call, so it returns whatever id is
     * stored at that moment.
     */
    public String getAdvertisingId() {
        final AdvertisingIdSource source = new AdvertisingIdSource(new SharedPrefsStore(this.context));
        return source.getId();
    }

    public static void setCustomSource(final String source) {
        Tracker.customSource = source;
    }

    /**
     * Reads the synchronized map without the outer lock; the answer can change right after it is
     * returned.
     */
    private boolean isQueued(final String key) {
        return this.pendingEvents.containsKey(key);
    }

    /**
     * Only the two request tags used by getAttributionInfo and getDeeplink are valid here; each
     * casts the callback to the type its task expects.
     */
    private void executeRequest(final String eventName, final BaseCallback baseCallback) {
        switch (eventName) {
            case "eventGetAttributionInfo":
                AttributionTask task = new AttributionTask((ResultCallback) baseCallback);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            case "eventGetDeeplink":
                DeeplinkTask task2 = new DeeplinkTask((ConsentCallback) baseCallback);
                task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                break;
            // Any other tag is a programming error and throws IllegalStateException on the calling
            // thread.
            default:
                throw new IllegalStateException("Unexpected event name in executing request with callback: " + eventName);
        }
    }

    public void getAttributionInfo(ResultCallback callback) {
        this.dispatchRequest("eventGetAttributionInfo", callback);
    }

    public void getDeeplink(final ConsentCallback callback) {
        this.dispatchRequest("eventGetDeeplink", callback);
    }

    /**
     * Builds a new advertising-id fetcher whose callback appends the attribution and id results to
     * the parameter sources, then starts the fetch on a background thread.
     */
    private void initSdkComponents() {
        this.adIdFetcher = new AdIdFetcher(this.context, new SharedPrefsStore(this.context));
        this.adIdFetcher.callback = new AdIdFetcher.Callback() {
            @Override
            public void onComplete(AttributionSource attributionSource, AdIdInfo adIdInfo) {
                if (attributionSource != null) {
                    Tracker.this.sources.add(attributionSource);
                }
                if (adIdInfo != null) {
                    Tracker.this.sources.add(adIdInfo);
                }
            }
        };
        // The fetch holds syncLock, so a ConnectTask that starts meanwhile waits for it before
        // building its parameters.
        TenjinUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                synchronized (Tracker.this.syncLock) {
                    Tracker.this.adIdFetcher.fetch();
                }
            }
        });
    }

    /**
     * One throttle key per request kind means a second attribution or deeplink call within
     * eventIntervalMs is dropped, and its callback never runs.
     */
    private void dispatchRequest(String eventTag, BaseCallback callback) {
        if (this.shouldThrottle(eventTag)) {
            return;
        }
        // While disconnected the callback is queued, and a connect starts when none is running.
        if (!connected.get()) {
            this.queueCallback(eventTag, callback);
            if (this.connectTask == null) {
                this.connect();
            }
        } else {
            this.executeRequest(eventTag, callback);
        }
    }

    /**
     * Requests attribution data from /v0/user with the common parameters plus api_key, retrying
     * while the advertising id is not ready or the request fails.
     */
    private class AttributionTask extends AsyncTask<Void, Void, String> {

        private final ResultCallback callback;

        public AttributionTask(final ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Parses and delivers the result from the background thread before returning; a null
         * response delivers nothing here.
         */
        private String fetchAttribution() {
            final Map<String, String> params = Tracker.this.createParams();
            params.put("api_key", Tracker.this.apiKey);
            final HttpClient client = new HttpClient();
            // The api_key is sent as a query parameter after signing, so it is not covered by the
            // signature.
            final String response = client.get(Tracker.this.hostUrl("/v0/user"), params);
            if (response != null) {
                Tracker.this.handleAttributionResponse(this.callback, response);
            }
            return response;
        }

        @Override
        protected String doInBackground(final Void... args) {
            String response = null;
            try {
                // Up to MAX_ATTEMPTS (5) tries, with a 5000 ms sleep after each one that has no
                // response, including the last; with the id never ready, the task waits about 25 s
                // and returns null.
                for (int attemptNumber = 1; attemptNumber <= MAX_ATTEMPTS; ++attemptNumber) {
                    if (Tracker.this.isAdIdFetched()) {
                        response = this.fetchAttribution();
                    }
                    if (response == null) {
                        // If the advertising id is not fetched yet, the attempt makes no request
                        // and just waits for the next try.
                        Thread.sleep(5000L);
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // A successful fetch removes any queued attribution request; a failed one queues the
            // callback, and the next successful connect retries it.
            Tracker.this.handleEventResult(response, "eventGetAttributionInfo", this.callback);
        }
    }

    /**
     * Posts one conversion value, with Basic auth from the API key and the common parameters, and
     * queues the value again on any failure.
     */
    private class ConversionTask extends AsyncTask<Void, Void, Boolean> {

        private String eventKey;
        private Integer conversionValue;
        private Map<String, String> params;

        /**
         * The key is built from the value the same way as in requestConversionUpdate and
         * queueConversion, so the removal on success finds the right queue entry.
         */
        private ConversionTask(final Integer conversionValue) {
            this.conversionValue = conversionValue;
            this.eventKey = AdRevenueKeys.withIndex("requestConversionUpdate", conversionValue);
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            try {
                // NO_WRAP keeps the header on a single line with no trailing newline.
                final String credentials = "Basic " + Base64.encodeToString(Tracker.this.apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", credentials);
                final Map<String, String> requestParams = new HashMap<>();
                requestParams.put("conversion_value", conversionValue.toString());
                // The conversion value is put in before the common parameters are added, so it is
                // signed with them and passes through the privacy filter.
                this.params = Tracker.this.addCommonParams(requestParams);
                final HttpClient client = new HttpClient();
                return client.post(Tracker.this.hostUrl("/v0/conversion-values"), this.params, headers);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success removes only the queue entry; the send time stays, so the same value is
            // still throttled for eventIntervalMs.
            if (success) {
                Tracker.this.removeQueuedEvent(this.eventKey);
            } else {
                // A failed conversion is re-queued as a conversion update under its composite key.
                Tracker.this.queueConversion(this.conversionValue);
            }
        }
    }

    /**
     * Posts the common parameters to /v0/event with Basic auth; its result decides whether the
     * tracker counts as connected and whether the queue is flushed.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Keeps the parameters that were sent, so onPostExecute can see whether they carried a
         * referrer.
         */
        private Map<String, String> lastParams;

        @Override
        protected Boolean doInBackground(final Void... args) {
            boolean result = false;
            try {
                final String authHeader = "Basic " + Base64.encodeToString(Tracker.this.apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", authHeader);
                // Building and posting under syncLock keeps the request from overlapping an
                // advertising-id fetch.
                synchronized (Tracker.this.syncLock) {
                    this.lastParams = Tracker.this.createParams();
                    final HttpClient client = new HttpClient();
                    result = client.post(Tracker.this.hostUrl("/v0/event"), this.lastParams, headers);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The install-referrer flag is stored only after a successful request that actually
            // included a "referrer" parameter, and it is never set back to false here.
            if (success && this.lastParams != null && this.lastParams.containsKey("referrer")) {
                final SharedPreferences prefs = Tracker.this.context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
                if (!prefs.getBoolean("tenjinInstallReferrerSent", false)) {
                    prefs.edit().putBoolean("tenjinInstallReferrerSent", true).apply();
                }
            }
            // connected follows each connect result, so a failed reconnect puts later calls back
            // into queueing mode.
            synchronized (Tracker.this.connected) {
                Tracker.this.connected.set(success);
            }
            // Cleared before the flush so that calls made during it, or a later connect, can start
            // a new task.
            Tracker.this.connectTask = null;
            // Only a successful connect replays the queue; after a failure the entries wait for
            // the next connect.
            if (success) {
                Tracker.this.flushPending();
            }
        }
    }

    /**
     * One send of a queued kind of work: a named event, a purchase or an ad impression. The
     * constructor picks the URL, the event type and the queue key, and onPostExecute either clears
     * the entry or queues it again.
     */
    private class EventTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Defaults to /v0/event; the purchase and ad-impression constructors overwrite it.
         */
        private String url = Tracker.this.hostUrl("/v0/event");
        private String eventName;
        private int intValue;
        private String stringValue;
        private double price;
        private int quantity;
        private String currency;
        private String productId;
        private String receipt;
        private String signature;
        /**
         * Type string read by retryFailedEvent to choose how to queue the task again.
         */
        private String eventType;
        /**
         * Composite key used both as the queue key and as the throttle key for this send.
         */
        private String eventKey;
        private String mediation;
        private JSONObject adPayload;

        private EventTask(final String eventName) {
            this.eventType = "eventName";
            this.eventKey = AdRevenueKeys.eventKey(eventName);
            this.eventName = eventName;
        }

        private EventTask(final String eventName, final String stringValue) {
            this.eventType = "eventNameValue";
            this.eventKey = AdRevenueKeys.joinKey(eventName, stringValue);
            this.eventName = eventName;
            this.stringValue = stringValue;
        }

        private EventTask(final String eventName, final int intValue) {
            this.eventType = "eventNameIntValue";
            this.eventKey = AdRevenueKeys.withIndex(eventName, intValue);
            this.eventName = eventName;
            this.intValue = intValue;
        }

        private EventTask(final String productId, final String currencyCode, final int quantity, final double unitPrice) {
            this.eventType = "eventNameTransaction";
            this.eventKey = AdRevenueKeys.buildPriceKey(productId, currencyCode, quantity, unitPrice);
            this.url = Tracker.this.hostUrl("/v0/purchase");
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
        }

        private EventTask(final String productId, final String currencyCode, final int quantity, final double unitPrice, final String receipt, final String signature) {
            this.eventType = "eventNameTransactionData";
            this.eventKey = AdRevenueKeys.buildLabelledPriceKey(productId, currencyCode, quantity, unitPrice, receipt, signature);
            this.url = Tracker.this.hostUrl("/v0/purchase");
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
            this.receipt = receipt;
            this.signature = signature;
        }

        /**
         * Maps each known mediation string to its own impression type and URL; the "applovin"
         * mediation goes to the /max path.
         */
        private EventTask(final String mediation, final JSONObject adPayload) {
            switch (mediation) {
                case "ironsource" -> {
                    this.eventType = "eventAdImpressionDataIronSource";
                    this.url = Tracker.this.hostUrl("/v0/ad_impressions/ironsource");
                }
                case "hyperbid" -> {
                    this.eventType = "eventAdImpressionDataHyperBid";
                    this.url = Tracker.this.hostUrl("/v0/ad_impressions/hyperbid");
                }
                case "admob" -> {
                    this.eventType = "eventAdImpressionDataAdMob";
                    this.url = Tracker.this.hostUrl("/v0/ad_impressions/admob");
                }
                case "topon" -> {
                    this.eventType = "eventAdImpressionDataTopOn";
                    this.url = Tracker.this.hostUrl("/v0/ad_impressions/topon");
                }
                case "applovin" -> {
                    this.eventType = "eventAdImpressionDataAppLovin";
                    this.url = Tracker.this.hostUrl("/v0/ad_impressions/max");
                }
                // Any other mediation, including an empty string, is sent to the generic
                // /v0/ad_impression endpoint.
                default -> {
                    this.eventType = "eventAdImpressionData";
                    this.url = Tracker.this.hostUrl("/v0/ad_impression");
                }
            }

            this.mediation = mediation;
            // The key includes the session id, so the same payload queued in two sessions gives
            // two entries.
            this.eventKey = AdRevenueKeys.buildAdRevenueKey(mediation, adPayload, Tracker.this.sessionId);
            this.adPayload = adPayload;
        }

        /**
         * Builds the request body from the common parameters plus the task's own fields and posts
         * it with Basic auth. Any exception while building or sending makes the task report
         * failure.
         */
        @Override
        protected Boolean doInBackground(final Void... args) {
            String nameKey;
            final Map<String, String> adParams;
            try {
                // Purchases and ad impressions have no event name and send an empty "event"
                // parameter.
                nameKey = this.eventName;
                if (nameKey == null) {
                    nameKey = "";
                }
                adParams = Tracker.this.createParams();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                adParams.put("event", nameKey);
                // A string value takes precedence. An integer value of 0 is not sent, because 0 is
                // also the unset default of the field.
                if (this.stringValue == null && this.intValue != 0) {
                    adParams.put("value", Integer.toString(this.intValue));
                }
                if (this.stringValue != null) {
                    adParams.put("value", this.stringValue);
                }
                // A purchase is recognised by its URL; only the two purchase constructors set
                // /v0/purchase.
                if (this.url.equals(Tracker.this.hostUrl("/v0/purchase"))) {
                    adParams.put("currency", this.currency);
                    adParams.put("product_id", this.productId);
                    adParams.put("quantity", String.valueOf(this.quantity));
                    adParams.put("price", String.valueOf(this.price));
                    if (this.signature != null) {
                        adParams.put("signature", this.signature);
                    }
                    if (this.receipt != null) {
                        adParams.put("receipt", this.receipt);
                    }
                }
                // Ad payloads are flattened into bracketed keys under a prefix. For the "applovin"
                // mediation the prefix is "max", so a payload field "network" is sent as
                // max[network].
                if (!TextUtils.isEmpty(this.mediation) && this.adPayload != null) {
                    String revenueKey = "revenue";
                    String prefix = this.mediation;
                    // Picks the payload field that holds revenue: "revenue" for the max prefix and
                    // the one that keeps the default, "value_micros" for admob, and
                    // "publisher_revenue" for every other mediation, including unknown ones.
                    switch (prefix) {
                        case "applovin" -> prefix = "max";
                        case "ironsource" -> prefix = "ironsource";
                        case "hyperbid" -> {
                            prefix = "hyperbid";
                            revenueKey = "publisher_revenue";
                        }
                        case "topon" -> {
                            prefix = "topon";
                            revenueKey = "publisher_revenue";
                        }
                        case "admob" -> {
                            prefix = "admob";
                            revenueKey = "value_micros";
                        }
                        default -> revenueKey = "publisher_revenue";
                    }
                    adParams.put("ad_revenue_mediation", this.mediation);
                    try {
                        Double revenueDecimal;
                        Double revenueMicrounits;
                        // admob reports micro-units, so 1500000 gives a decimal of 1.5. Every
                        // other mediation reports a decimal, so 2.5 gives 2500000 micro-units.
                        if ("admob".equals(this.mediation)) {
                            revenueMicrounits = this.adPayload.getDouble(revenueKey);
                            revenueDecimal = revenueMicrounits / 1_000_000.0d;
                        } else {
                            revenueDecimal = this.adPayload.getDouble(revenueKey);
                            revenueMicrounits = revenueDecimal * 1_000_000.0d;
                        }
                        // A pattern with only '#' digits and no comma or exponent writes plain
                        // digits with no grouping and no scientific notation, and ENGLISH locale
                        // forces '.' as the decimal separator, so 2500000.0 is sent as 2500000.
                        final NumberFormat formatter = DecimalFormat.getInstance(Locale.ENGLISH);
                        ((DecimalFormat) formatter).applyPattern("################################################.###########################################");
                        final String decimalValue = formatter.format(revenueDecimal);
                        if (decimalValue != null) {
                            adParams.put(prefix + "[publisher_revenue_decimal]", decimalValue);
                        }
                        final String microValue = formatter.format(revenueMicrounits);
                        if (microValue != null) {
                            adParams.put(prefix + "[publisher_revenue_micro]", microValue);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Raw payload fields are added after the computed revenue fields, so a payload
                    // field with the same bracketed name overwrites them.
                    final Iterator<String> it = this.adPayload.keys();
                    while (it.hasNext()) {
                        final String adKey = it.next();
                        adParams.put(prefix + "[" + adKey + "]", this.adPayload.getString(adKey));
                    }
                }
                // The API key, Base64-encoded with the URL-safe alphabet and no line wrapping, is
                // sent as Basic credentials.
                final String credentials = "Basic " + Base64.encodeToString(Tracker.this.apiKey.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", credentials);
                final HttpClient client = new HttpClient();
                return client.post(this.url, adParams, headers);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Success removes the queue entry and clears the send time, so an identical event can be
         * sent again at once. Failure queues the task again through retryFailedEvent.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                Tracker.this.removeQueuedEvent(this.eventKey);
                Tracker.this.clearSendTime(this.eventKey);
            } else {
                Tracker.this.retryFailedEvent(this);
            }
        }
    }

    /**
     * Requests the deeplink attribution from /v0/user and hands the parsed response to the consent
     * callback, waiting once for the advertising id if it is not ready yet.
     */
    private class DeeplinkTask extends AsyncTask<Void, Void, String> {

        private final ConsentCallback callback;

        public DeeplinkTask(ConsentCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(final Void... args) {
            final SharedPreferences prefs = Tracker.this.context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE);
            // The flag defaults to true; it is cleared before the request is made, so only the
            // first request ever made reports a first launch, even if that request fails.
            boolean firstLaunch = prefs.getBoolean("tenjinFirstLaunchKey", true);
            String body = null;
            if (Tracker.this.isAdIdFetched()) {
                if (firstLaunch) {
                    // commit writes synchronously, which is acceptable on this background thread
                    // and makes the flag durable before the request starts.
                    prefs.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                }
                final Map<String, String> params = Tracker.this.createParams();
                params.put("api_key", Tracker.this.apiKey);
                final HttpClient client = new HttpClient();
                body = client.get(Tracker.this.hostUrl("/v0/user"), params);
                if (body != null) {
                    Tracker.this.handleDeeplinkResponse(this.callback, body, firstLaunch);
                }
            } else {
                // The callback is recorded on the tracker before the single 5000 ms wait.
                Tracker.this.pendingDeeplinkCallback = this.callback;
                try {
                    // After one wait the request is made whether or not the fetch has finished, so
                    // the parameters may still lack the advertising id.
                    Thread.sleep(5000L);

                    if (firstLaunch) {
                        prefs.edit().putBoolean("tenjinFirstLaunchKey", false).commit();
                    }
                    final Map<String, String> paramsAfterWait = Tracker.this.createParams();
                    paramsAfterWait.put("api_key", Tracker.this.apiKey);
                    final HttpClient waitClient = new HttpClient();
                    body = waitClient.get(Tracker.this.hostUrl("/v0/user"), paramsAfterWait);
                    if (body != null) {
                        Tracker.this.handleDeeplinkResponse(this.callback, body, firstLaunch);
                    }

                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return body;
        }

        @Override
        protected void onPostExecute(String response) {
            // The queued request is cleared only when the body is a non-empty JSON object;
            // otherwise the callback is queued again, and the next successful connect repeats the
            // request.
            Tracker.this.handleEventResult(response, "eventGetDeeplink", this.callback);
        }
    }

}
