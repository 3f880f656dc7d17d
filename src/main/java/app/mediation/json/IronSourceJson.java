/*
 * Copies thirteen values from an impression object into a JSONObject, calling each named getter
 * through reflection via AdDataReader. createJson writes the keys in a fixed order; eleven are
 * strings and two, revenue and lifetime revenue, are doubles. A getter that fails or returns null
 * removes a string key and writes 0 for a double.
 */
package app.mediation.json;

import org.json.JSONException;
import org.json.JSONObject;

public class IronSourceJson extends AdDataReader {
    public static final String AUCTION_ID = "auction_id";
    public static final String AD_UNIT = "ad_unit";
    public static final String COUNTRY = "country";
    public static final String AB = "ab";
    public static final String SEGMENT_NAME = "segment_name";
    public static final String PLACEMENT = "placement";
    public static final String AD_NETWORK = "ad_network";
    public static final String INSTANCE_NAME = "instance_name";
    public static final String INSTANCE_ID = "instance_id";
    public static final String REVENUE = "revenue";
    public static final String PRECISION = "precision";
    public static final String LIFETIME_REVENUE = "lifetime_revenue";
    public static final String ENCRYPTED_CPM = "encrypted_cpm";

    /**
     * Method names called on the info object; a name that matches no method gives null or 0, not
     * an error.
     */
    private static final String GETTER_AUCTION_ID = "getAuctionId";
    private static final String GETTER_AD_UNIT = "getAdUnit";
    private static final String GETTER_COUNTRY = "getCountry";
    private static final String GETTER_AB = "getAb";
    private static final String GETTER_SEGMENT_NAME = "getSegmentName";
    private static final String GETTER_PLACEMENT = "getPlacement";
    private static final String GETTER_AD_NETWORK = "getAdNetwork";
    private static final String GETTER_INSTANCE_NAME = "getInstanceName";
    private static final String GETTER_INSTANCE_ID = "getInstanceId";
    private static final String GETTER_REVENUE = "getRevenue";
    private static final String GETTER_PRECISION = "getPrecision";
    private static final String GETTER_LIFETIME_REVENUE = "getLifetimeRevenue";
    private static final String GETTER_ENCRYPTED_CPM = "getEncryptedCPM";

    static {
        // Overwrites the two shared static fields inherited from AdDataReader.
        LOG_TAG = IronSourceJson.class.getSimpleName();
        NETWORK_NAME = "IronSource";
    }

    /**
     * Returns a fresh object on each call. A JSONException from any put is swallowed, and the
     * object comes back holding only the keys written so far.
     */
    public static JSONObject createJson(Object info) {
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put(AUCTION_ID, readAuctionId(info));
            jsonObject.put(AD_UNIT, readAdUnit(info));
            jsonObject.put(COUNTRY, readCountry(info));
            jsonObject.put(AB, readAb(info));
            jsonObject.put(SEGMENT_NAME, readSegmentName(info));
            jsonObject.put(PLACEMENT, readPlacement(info));
            jsonObject.put(AD_NETWORK, readAdNetwork(info));
            jsonObject.put(INSTANCE_NAME, readInstanceName(info));
            jsonObject.put(INSTANCE_ID, readInstanceId(info));
            // The first double written; org.json's put throws on NaN or infinity, which would skip
            // precision, lifetime_revenue and encrypted_cpm.
            jsonObject.put(REVENUE, readRevenue(info));
            // Precision is taken as the getter's string, not turned into a number.
            jsonObject.put(PRECISION, readPrecision(info));
            // The second double; an unreadable lifetime revenue shows as 0, the same as a true
            // zero.
            jsonObject.put(LIFETIME_REVENUE, readLifetimeRevenue(info));
            jsonObject.put(ENCRYPTED_CPM, readEncryptedCpm(info));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    private static String readAb(Object info) {
        return readString(info, GETTER_AB, AB);
    }

    private static String readAdNetwork(Object info) {
        return readString(info, GETTER_AD_NETWORK, AD_NETWORK);
    }

    private static String readAdUnit(Object info) {
        return readString(info, GETTER_AD_UNIT, AD_UNIT);
    }

    private static String readAuctionId(Object info) {
        return readString(info, GETTER_AUCTION_ID, AUCTION_ID);
    }

    private static String readCountry(Object info) {
        return readString(info, GETTER_COUNTRY, COUNTRY);
    }

    /**
     * The encrypted value is copied as the string the getter returns; nothing decodes it here.
     */
    private static String readEncryptedCpm(Object info) {
        return readString(info, GETTER_ENCRYPTED_CPM, ENCRYPTED_CPM);
    }

    /**
     * readString casts to String, so a getter returning another type throws ClassCastException out
     * of createJson.
     */
    private static String readInstanceId(Object info) {
        return readString(info, GETTER_INSTANCE_ID, INSTANCE_ID);
    }

    private static String readInstanceName(Object info) {
        return readString(info, GETTER_INSTANCE_NAME, INSTANCE_NAME);
    }

    /**
     * readDouble needs a Double back; null or a failed call gives 0.0.
     */
    private static double readLifetimeRevenue(Object info) {
        return readDouble(info, GETTER_LIFETIME_REVENUE, LIFETIME_REVENUE);
    }

    private static String readPlacement(Object info) {
        return readString(info, GETTER_PLACEMENT, PLACEMENT);
    }

    private static String readPrecision(Object info) {
        return readString(info, GETTER_PRECISION, PRECISION);
    }

    private static double readRevenue(Object info) {
        return readDouble(info, GETTER_REVENUE, REVENUE);
    }

    private static String readSegmentName(Object info) {
        return readString(info, GETTER_SEGMENT_NAME, SEGMENT_NAME);
    }
}
