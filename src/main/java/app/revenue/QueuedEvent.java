/*
 * Holds the arguments of one deferred tracker call together with a type tag naming the call to
 * replay. Each constructor fills only the fields its call needs and sets the tag, either to a
 * fixed literal such as "eventName" or "eventNameTransaction" or to a tag the caller passes; the
 * other fields stay null or 0. Reading getType first tells which getters carry data.
 */
package app.revenue;

import org.json.JSONObject;

import app.callback.BaseCallback;
import app.callback.ConsentCallback;
import app.callback.ResultCallback;

/**
 * A tracker call held until the tracker is connected; its type names the call to replay.
 */
public class QueuedEvent {
    private String type;
    private String eventName;
    private String stringValue;
    private int intValue;
    private String productId;
    private String currency;
    private int quantity;
    private double price;
    private String receipt;
    private String signature;
    /**
     * Either kind of callback; getDeeplinkCallback and getAttributionCallback each cast it, so
     * calling the getter that doesn't match the stored kind throws ClassCastException.
     */
    private BaseCallback callback;
    private String mediation;
    private JSONObject adPayload;

    public QueuedEvent(String eventName) {
        this.type = "eventName";
        this.eventName = eventName;
    }

    public QueuedEvent(String eventName, int intValue) {
        this.type = "eventNameIntValue";
        this.eventName = eventName;
        this.intValue = intValue;
    }

    public QueuedEvent(String eventName, String stringValue) {
        this.type = "eventNameValue";
        this.eventName = eventName;
        this.stringValue = stringValue;
    }

    /**
     * The key is the request tag, "eventGetDeeplink" or "eventGetAttributionInfo".
     */
    public QueuedEvent(String eventKey, BaseCallback callback) {
        // The tag is the key itself, so the tag tells which of the two callback getters fits.
        this.type = eventKey;
        this.callback = callback;
    }

    public QueuedEvent(String productId, String currency, int quantity, double price) {
        this.type = "eventNameTransaction";
        this.productId = productId;
        this.currency = currency;
        this.quantity = quantity;
        this.price = price;
    }

    public QueuedEvent(String productId, String currency, int quantity, double price, String receipt, String signature) {
        // Reuses the four-value constructor for the purchase fields, then overwrites the
        // "eventNameTransaction" tag it set.
        this(productId, currency, quantity, price);
        this.type = "eventNameTransactionData";
        this.receipt = receipt;
        this.signature = signature;
    }

    /**
     * The caller supplies the tag; the key is kept as the event name.
     */
    public QueuedEvent(String key, String type, int intValue) {
        this.type = type;
        this.eventName = key;
        this.intValue = intValue;
    }

    /**
     * The tag again comes from the caller; only mediation and the ad payload are filled.
     */
    public QueuedEvent(String mediation, String type, JSONObject adPayload) {
        this.type = type;
        this.mediation = mediation;
        this.adPayload = adPayload;
    }

    public String getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public String getStringValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getProductId() {
        return productId;
    }

    public String getCurrency() {
        return currency;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public ConsentCallback getDeeplinkCallback() {
        return (ConsentCallback) callback;
    }

    public ResultCallback getAttributionCallback() {
        return (ResultCallback) callback;
    }

    public String getMediation() {
        return mediation;
    }

    public JSONObject getAdPayload() {
        return adPayload;
    }
}
