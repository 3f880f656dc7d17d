/*
 * Turns an impression-data object into a flat JSONObject by calling twenty-three named getters on
 * it through reflection. Each GETTER_ constant names a method on the source object and pairs with
 * one public key constant. createJson calls one private reader per key in a fixed order. The
 * readers go through AdDataReader's helpers, so an unreadable string becomes a missing key and an
 * unreadable number becomes 0. The header-bidding flag is stored as an int.
 */
package app.mediation.json;

import org.json.JSONException;
import org.json.JSONObject;

public class HyperBidJson extends AdDataReader {
    /**
     * Getter names are looked up by reflection at run time, so a misspelt name is not caught when
     * compiling; it only shows up as a missing key or a 0.
     */
    private static final String GETTER_ADSOURCE_ID = "getAdsourceId";
    private static final String GETTER_ADSOURCE_INDEX = "getAdsourceIndex";
    private static final String GETTER_ECPM = "getEcpm";
    private static final String GETTER_IS_HEADER_BIDDING_ADSOURCE = "isHeaderBiddingAdsource";
    private static final String GETTER_SHOW_ID = "getShowId";
    private static final String GETTER_PUBLISHER_REVENUE = "getPublisherRevenue";
    private static final String GETTER_CURRENCY = "getCurrency";
    private static final String GETTER_COUNTRY = "getCountry";
    private static final String GETTER_HYPER_BID_PLACEMENT_ID = "getHyperBidPlacementId";
    private static final String GETTER_HYPER_BID_AD_FORMAT = "getHyperBidAdFormat";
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
     * Keys written into the JSON; each pairs with the GETTER_ constant of the same stem, for
     * example ECPM with GETTER_ECPM.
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
    public static final String HYPER_BID_PLACEMENT_ID = "hyper_bid_placement_id";
    public static final String HYPER_BID_AD_FORMAT = "hyper_bid_ad_format";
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
     * Pairs with NETWORK_FIRM_ID, the first key createJson writes.
     */
    private static final String GETTER_NETWORK_FIRM_ID = "getNetworkFirmId";

    static {
        // Writes the shared fields in AdDataReader, replacing whatever another subclass put there.
        LOG_TAG = HyperBidJson.class.getSimpleName();
        NETWORK_NAME = "HyperBid";
    }
    /**
     * Builds a new object on each call and never returns null. An exception other than
     * JSONException from a reader, such as a failed cast, is not caught here.
     */
    public static JSONObject createJson(Object hyperBidImpressionData) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Numeric keys are written even when unreadable, as 0. String keys appear only when
            // the getter gave a non-null value.
            jsonObject.put(NETWORK_FIRM_ID, readNetworkFirmId(hyperBidImpressionData));
            jsonObject.put(ADSOURCE_ID, readAdsourceId(hyperBidImpressionData));
            jsonObject.put(ADSOURCE_INDEX, readAdsourceIndex(hyperBidImpressionData));
            // ecpm is a double: a NaN or infinite value makes put throw JSONException, the try
            // ends, and every key from is_header_bidding_adsource on is missing.
            jsonObject.put(ECPM, readEcpm(hyperBidImpressionData));
            jsonObject.put(IS_HEADER_BIDDING_ADSOURCE, readHeaderBiddingFlag(hyperBidImpressionData));
            jsonObject.put(SHOW_ID, readShowId(hyperBidImpressionData));
            // A second double; the same NaN rule applies here, dropping the keys from currency on.
            jsonObject.put(PUBLISHER_REVENUE, readPublisherRevenue(hyperBidImpressionData));
            jsonObject.put(CURRENCY, readCurrency(hyperBidImpressionData));
            jsonObject.put(COUNTRY, readCountry(hyperBidImpressionData));
            jsonObject.put(HYPER_BID_PLACEMENT_ID, readHyperBidPlacementId(hyperBidImpressionData));
            // Two placement ids come from separate getters: the mediation placement id here and
            // the network placement id three keys later.
            jsonObject.put(HYPER_BID_AD_FORMAT, readHyperBidAdFormat(hyperBidImpressionData));
            jsonObject.put(ECPM_PRECISION, readEcpmPrecision(hyperBidImpressionData));
            jsonObject.put(AD_NETWORK_TYPE, readAdNetworkType(hyperBidImpressionData));
            jsonObject.put(NETWORK_PLACEMENT_ID, readNetworkPlacementId(hyperBidImpressionData));
            // ecpm_level is an int, while ecpm_precision two keys earlier is a string.
            jsonObject.put(ECPM_LEVEL, readEcpmLevel(hyperBidImpressionData));
            jsonObject.put(SEGMENT_ID, readSegmentId(hyperBidImpressionData));
            jsonObject.put(SCENARIO_ID, readScenarioId(hyperBidImpressionData));
            jsonObject.put(SCENARIO_REWARD_NAME, readScenarioRewardName(hyperBidImpressionData));
            jsonObject.put(SCENARIO_REWARD_NUMBER, readScenarioRewardNumber(hyperBidImpressionData));
            jsonObject.put(SUB_CHANNEL, readSubChannel(hyperBidImpressionData));
            jsonObject.put(CHANNEL, readChannel(hyperBidImpressionData));
            jsonObject.put(CUSTOM_RULE, readCustomRule(hyperBidImpressionData));
            jsonObject.put(REWARD_USER_CUSTOM_DATA, readRewardUserCustomData(hyperBidImpressionData));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * String readers like this one return null when the getter fails or returns null, and
     * createJson then leaves the key out.
     */
    private static String readAdNetworkType(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_AD_NETWORK_TYPE, AD_NETWORK_TYPE);
    }

    private static String readAdsourceId(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_ADSOURCE_ID, ADSOURCE_ID);
    }

    /**
     * Index 0 and an unreadable index both write 0.
     */
    private static int readAdsourceIndex(Object hyperBidImpressionData) {
        return readInt(hyperBidImpressionData, GETTER_ADSOURCE_INDEX, ADSOURCE_INDEX);
    }

    private static String readChannel(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_CHANNEL, CHANNEL);
    }

    private static String readCountry(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_COUNTRY, COUNTRY);
    }

    private static String readCurrency(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_CURRENCY, CURRENCY);
    }

    private static String readCustomRule(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_CUSTOM_RULE, CUSTOM_RULE);
    }

    /**
     * Unboxes the getter's result as a Double; gives 0.0 when the call fails or returns null.
     */
    private static double readEcpm(Object hyperBidImpressionData) {
        return readDouble(hyperBidImpressionData, GETTER_ECPM, ECPM);
    }

    /**
     * readInt expects an Integer back; gives 0 when nothing comes back.
     */
    private static int readEcpmLevel(Object hyperBidImpressionData) {
        return readInt(hyperBidImpressionData, GETTER_ECPM_LEVEL, ECPM_LEVEL);
    }

    /**
     * Kept as a string, not parsed into a number.
     */
    private static String readEcpmPrecision(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_ECPM_PRECISION, ECPM_PRECISION);
    }

    private static String readHyperBidAdFormat(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_HYPER_BID_AD_FORMAT, HYPER_BID_AD_FORMAT);
    }

    /**
     * Read as a string; an unreadable one leaves hyper_bid_placement_id out of the JSON.
     */
    private static String readHyperBidPlacementId(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_HYPER_BID_PLACEMENT_ID, HYPER_BID_PLACEMENT_ID);
    }

    /**
     * An int key placed first in the JSON; 0 also stands for an unreadable id.
     */
    private static int readNetworkFirmId(Object hyperBidImpressionData) {
        return readInt(hyperBidImpressionData, GETTER_NETWORK_FIRM_ID, NETWORK_FIRM_ID);
    }

    private static String readNetworkPlacementId(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_NETWORK_PLACEMENT_ID, NETWORK_PLACEMENT_ID);
    }

    /**
     * Another double written beside ecpm; nothing here converts between the two or checks them
     * against the currency.
     */
    private static double readPublisherRevenue(Object hyperBidImpressionData) {
        return readDouble(hyperBidImpressionData, GETTER_PUBLISHER_REVENUE, PUBLISHER_REVENUE);
    }

    /**
     * Passed through as the string the getter returns, without parsing.
     */
    private static String readRewardUserCustomData(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_REWARD_USER_CUSTOM_DATA, REWARD_USER_CUSTOM_DATA);
    }

    private static String readScenarioId(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_SCENARIO_ID, SCENARIO_ID);
    }

    private static String readScenarioRewardName(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_SCENARIO_REWARD_NAME, SCENARIO_REWARD_NAME);
    }

    /**
     * The reward number comes back as an int, unlike the reward name beside it.
     */
    private static int readScenarioRewardNumber(Object hyperBidImpressionData) {
        return readInt(hyperBidImpressionData, GETTER_SCENARIO_REWARD_NUMBER, SCENARIO_REWARD_NUMBER);
    }

    /**
     * Segment id is numeric here, while scenario id is read as a string.
     */
    private static int readSegmentId(Object hyperBidImpressionData) {
        return readInt(hyperBidImpressionData, GETTER_SEGMENT_ID, SEGMENT_ID);
    }

    private static String readShowId(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_SHOW_ID, SHOW_ID);
    }

    /**
     * Sub channel and channel are separate getters and separate keys.
     */
    private static String readSubChannel(Object hyperBidImpressionData) {
        return readString(hyperBidImpressionData, GETTER_SUB_CHANNEL, SUB_CHANNEL);
    }

    /**
     * Written as an int through readFlag, so a boolean getter gives 1 or 0. A getter that can't be
     * called gives 0.
     */
    private static int readHeaderBiddingFlag(Object hyperBidImpressionData) {
        // readFlag also accepts an Integer and passes it through unchanged.
        return readFlag(
                hyperBidImpressionData, GETTER_IS_HEADER_BIDDING_ADSOURCE, IS_HEADER_BIDDING_ADSOURCE
        );
    }
}
