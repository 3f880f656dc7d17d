/*
 * Flattens an impression-data object into a JSONObject of twenty-three keys, each filled by
 * calling a named getter through reflection. Every GETTER_ constant is a method name on the source
 * object and matches one public key. createJson runs the private readers in a fixed order, and
 * each one calls an AdDataReader helper. The helpers turn an unreadable number into 0 and an
 * unreadable string into null, which drops that key. The header-bidding flag is written as an int.
 */
package app.mediation.json;

import org.json.JSONException;
import org.json.JSONObject;

public class TopOnJson  extends AdDataReader {
    /**
     * These names are resolved only at run time, so a wrong one compiles fine and surfaces as a 0
     * or an absent key.
     */
    private static final String GETTER_ADSOURCE_ID = "getAdsourceId";
    private static final String GETTER_ADSOURCE_INDEX = "getAdsourceIndex";
    private static final String GETTER_ECPM = "getEcpm";
    private static final String GETTER_IS_HEADER_BIDDING_ADSOURCE = "isHeaderBiddingAdsource";
    private static final String GETTER_SHOW_ID = "getShowId";
    private static final String GETTER_PUBLISHER_REVENUE = "getPublisherRevenue";
    private static final String GETTER_CURRENCY = "getCurrency";
    private static final String GETTER_COUNTRY = "getCountry";
    private static final String GETTER_TOP_ON_PLACEMENT_ID = "getTopOnPlacementId";
    private static final String GETTER_TOP_ON_AD_FORMAT = "getTopOnAdFormat";
    private static final String GETTER_ECPM_PRECISION = "getEcpmPrecision";
    private static final String GETTER_AD_NETWORK_TYPE = "getAdNetworkType";
    private static final String GETTER_NETWORK_PLACEMENT_ID = "getNetworkPlacementId";
    private static final String GETTER_ECPM_LEVEL = "getEcpmLevel";
    private static final String GETTER_SEGMENT_ID = "getSegmentId";
    private static final String GETTER_SCENARIO_ID = "getScenarioId";
    private static final String GETTER_SCENARIO_REWARD_NAME = "getScenarioRewardName";
    private static final String GETTER_SCENARIO_REWARD_NUMBER = "getScenarioRewardNumber";
    private static final String GETTER_SUB_CHANNEL = "getSubChannel";
    private static final String GETTER_CHANNEL = "getChannel";
    private static final String GETTER_CUSTOM_RULE = "getCustomRule";
    private static final String GETTER_REWARD_USER_CUSTOM_DATA = "getRewardUserCustomData";

    /**
     * Output keys; each shares its stem with a GETTER_ constant, for example SHOW_ID with
     * GETTER_SHOW_ID.
     */
    public static final String NETWORK_FIRM_ID = "network_firm_id";
    public static final String ADSOURCE_ID = "adsource_id";
    public static final String ADSOURCE_INDEX = "adsource_index";
    public static final String ECPM = "ecpm";
    public static final String IS_HEADER_BIDDING_ADSOURCE = "is_header_bidding_adsource";
    public static final String SHOW_ID = "show_id";
    public static final String PUBLISHER_REVENUE = "publisher_revenue";
    public static final String CURRENCY = "currency";
    public static final String COUNTRY = "country";
    public static final String TOP_ON_PLACEMENT_ID = "top_on_placement_id";
    public static final String TOP_ON_AD_FORMAT = "top_on_ad_format";
    public static final String ECPM_PRECISION = "ecpm_precision";
    public static final String AD_NETWORK_TYPE = "ad_network_type";
    public static final String NETWORK_PLACEMENT_ID = "network_placement_id";
    public static final String ECPM_LEVEL = "ecpm_level";
    public static final String SEGMENT_ID = "segment_id";
    public static final String SCENARIO_ID = "scenario_id";
    public static final String SCENARIO_REWARD_NAME = "scenario_reward_name";
    public static final String SCENARIO_REWARD_NUMBER = "scenario_reward_number";
    public static final String SUB_CHANNEL = "sub_channel";
    public static final String CHANNEL = "channel";
    public static final String CUSTOM_RULE = "custom_rule";
    public static final String REWARD_USER_CUSTOM_DATA = "reward_user_custom_data";

    /**
     * Goes with NETWORK_FIRM_ID, which createJson writes before any other key.
     */
    private static final String GETTER_NETWORK_FIRM_ID = "getNetworkFirmId";

    static {
        // Assigns the static fields declared in AdDataReader, which every subclass shares.
        LOG_TAG = TopOnJson.class.getSimpleName();
        NETWORK_NAME = "TopOn";
    }
    /**
     * A new JSONObject is made per call and is returned even when a put fails partway. A failed
     * cast in a reader is not a JSONException and leaves this method.
     */
    public static JSONObject createJson(Object topOnImpressionData) {
        JSONObject jsonObject = new JSONObject();

        try {
            // An int key: it is written as 0 when the getter can't be read, so the key is present
            // either way.
            jsonObject.put(NETWORK_FIRM_ID, readNetworkFirmId(topOnImpressionData));
            jsonObject.put(ADSOURCE_ID, readAdsourceId(topOnImpressionData));
            jsonObject.put(ADSOURCE_INDEX, readAdsourceIndex(topOnImpressionData));
            // A double: a NaN or infinite ecpm makes put throw JSONException, so no key after ecpm
            // is written.
            jsonObject.put(ECPM, readEcpm(topOnImpressionData));
            jsonObject.put(IS_HEADER_BIDDING_ADSOURCE, readHeaderBiddingFlag(topOnImpressionData));
            jsonObject.put(SHOW_ID, readShowId(topOnImpressionData));
            // Publisher revenue is the second double and follows the same NaN rule, losing every
            // key from currency on if it fails.
            jsonObject.put(PUBLISHER_REVENUE, readPublisherRevenue(topOnImpressionData));
            jsonObject.put(CURRENCY, readCurrency(topOnImpressionData));
            jsonObject.put(COUNTRY, readCountry(topOnImpressionData));
            // The mediation placement id is written here, and the network placement id comes four
            // keys later from its own getter.
            jsonObject.put(TOP_ON_PLACEMENT_ID, readTopOnPlacementId(topOnImpressionData));
            jsonObject.put(TOP_ON_AD_FORMAT, readTopOnAdFormat(topOnImpressionData));
            jsonObject.put(ECPM_PRECISION, readEcpmPrecision(topOnImpressionData));
            jsonObject.put(AD_NETWORK_TYPE, readAdNetworkType(topOnImpressionData));
            jsonObject.put(NETWORK_PLACEMENT_ID, readNetworkPlacementId(topOnImpressionData));
            // An int level key, written just after the network placement id string.
            jsonObject.put(ECPM_LEVEL, readEcpmLevel(topOnImpressionData));
            jsonObject.put(SEGMENT_ID, readSegmentId(topOnImpressionData));
            jsonObject.put(SCENARIO_ID, readScenarioId(topOnImpressionData));
            jsonObject.put(SCENARIO_REWARD_NAME, readScenarioRewardName(topOnImpressionData));
            jsonObject.put(SCENARIO_REWARD_NUMBER, readScenarioRewardNumber(topOnImpressionData));
            jsonObject.put(SUB_CHANNEL, readSubChannel(topOnImpressionData));
            jsonObject.put(CHANNEL, readChannel(topOnImpressionData));
            jsonObject.put(CUSTOM_RULE, readCustomRule(topOnImpressionData));
            jsonObject.put(REWARD_USER_CUSTOM_DATA, readRewardUserCustomData(topOnImpressionData));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Returns null when the getter is absent, throws or gives null; createJson then leaves
     * ad_network_type out.
     */
    private static String readAdNetworkType(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_AD_NETWORK_TYPE, AD_NETWORK_TYPE);
    }

    private static String readAdsourceId(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_ADSOURCE_ID, ADSOURCE_ID);
    }

    /**
     * An unreadable index writes 0, which is also a valid index.
     */
    private static int readAdsourceIndex(Object topOnImpressionData) {
        return readInt(topOnImpressionData, GETTER_ADSOURCE_INDEX, ADSOURCE_INDEX);
    }

    private static String readChannel(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_CHANNEL, CHANNEL);
    }

    private static String readCountry(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_COUNTRY, COUNTRY);
    }

    private static String readCurrency(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_CURRENCY, CURRENCY);
    }

    private static String readCustomRule(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_CUSTOM_RULE, CUSTOM_RULE);
    }

    /**
     * Needs the getter to return a Double; a failed call or null becomes 0.0.
     */
    private static double readEcpm(Object topOnImpressionData) {
        return readDouble(topOnImpressionData, GETTER_ECPM, ECPM);
    }

    /**
     * The level goes through readInt and falls back to 0 when nothing is read.
     */
    private static int readEcpmLevel(Object topOnImpressionData) {
        return readInt(topOnImpressionData, GETTER_ECPM_LEVEL, ECPM_LEVEL);
    }

    /**
     * The precision stays as the returned string, with no number parsing.
     */
    private static String readEcpmPrecision(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_ECPM_PRECISION, ECPM_PRECISION);
    }

    private static String readTopOnAdFormat(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_TOP_ON_AD_FORMAT, TOP_ON_AD_FORMAT);
    }

    /**
     * A string id; when it can't be read, top_on_placement_id is absent from the output.
     */
    private static String readTopOnPlacementId(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_TOP_ON_PLACEMENT_ID, TOP_ON_PLACEMENT_ID);
    }

    /**
     * The first key in the output; 0 covers both a real 0 and an unreadable id.
     */
    private static int readNetworkFirmId(Object topOnImpressionData) {
        return readInt(topOnImpressionData, GETTER_NETWORK_FIRM_ID, NETWORK_FIRM_ID);
    }

    private static String readNetworkPlacementId(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_NETWORK_PLACEMENT_ID, NETWORK_PLACEMENT_ID);
    }

    /**
     * Written next to ecpm as a separate double; no conversion or currency check ties the two
     * together.
     */
    private static double readPublisherRevenue(Object topOnImpressionData) {
        return readDouble(topOnImpressionData, GETTER_PUBLISHER_REVENUE, PUBLISHER_REVENUE);
    }

    /**
     * Copied as the getter's string without parsing.
     */
    private static String readRewardUserCustomData(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_REWARD_USER_CUSTOM_DATA, REWARD_USER_CUSTOM_DATA);
    }

    private static String readScenarioId(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_SCENARIO_ID, SCENARIO_ID);
    }

    private static String readScenarioRewardName(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_SCENARIO_REWARD_NAME, SCENARIO_REWARD_NAME);
    }

    /**
     * An int, while the scenario reward name read just above it is a string.
     */
    private static int readScenarioRewardNumber(Object topOnImpressionData) {
        return readInt(topOnImpressionData, GETTER_SCENARIO_REWARD_NUMBER, SCENARIO_REWARD_NUMBER);
    }

    /**
     * Numeric, while scenario id is a string.
     */
    private static int readSegmentId(Object topOnImpressionData) {
        return readInt(topOnImpressionData, GETTER_SEGMENT_ID, SEGMENT_ID);
    }

    private static String readShowId(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_SHOW_ID, SHOW_ID);
    }

    /**
     * Sub channel has its own getter and key, separate from channel.
     */
    private static String readSubChannel(Object topOnImpressionData) {
        return readString(topOnImpressionData, GETTER_SUB_CHANNEL, SUB_CHANNEL);
    }

    /**
     * Written as an int through readFlag, so a boolean getter gives 1 or 0. A getter that can't be
     * called gives 0.
     */
    private static int readHeaderBiddingFlag(Object topOnImpressionData) {
        // An Integer from the getter also passes through readFlag unchanged.
        return readFlag(
                topOnImpressionData, GETTER_IS_HEADER_BIDDING_ADSOURCE, IS_HEADER_BIDDING_ADSOURCE
        );
    }
}
