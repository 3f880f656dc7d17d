/*
 * Builds one JSONObject for an ad impression from an ad object of unknown type, reading each field
 * through a reflective getter call. createJson calls one private reader per key in a fixed order.
 * Most readers delegate to AdDataReader's helpers, while the format name and country code chain
 * their own calls. A failed getter yields null or 0, and a null string removes its key, so the
 * object holds only what could be read.
 */
package app.mediation.json;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.identity.ReflectionUtils;

public class AppLovinJson extends AdDataReader {
    /**
     * Written as the currency for every ad; nothing is read from the ad for it.
     */
    private static final String USD = "USD";

    public static final String REVENUE = "revenue";
    public static final String AD_UNIT_ID = "ad_unit_id";
    public static final String AD_REVENUE_CURRENCY = "ad_revenue_currency";
    public static final String COUNTRY = "country";
    public static final String NETWORK_NAME2 = "network_name";
    public static final String FORMAT = "format";
    public static final String PLACEMENT = "placement";
    public static final String NETWORK_PLACEMENT = "network_placement";
    public static final String CREATIVE_ID = "creative_id";
    public static final String REVENUE_PRECISION = "revenue_precision";

    /**
     * The class is named as a string and reached through reflection, so this code has no
     * compile-time dependency on that SDK.
     */
    private static final String SDK_CLASS_NAME = "com.applovin.sdk.AppLovinSdk";

    private static final String GETTER_INSTANCE = "getInstance";
    private static final String GETTER_CONFIGURATION = "getConfiguration";

    private static final String GETTER_COUNTRY_CODE = "getCountryCode";

    private static final String GETTER_REVENUE = "getRevenue";
    private static final String GETTER_NETWORK_NAME = "getNetworkName";
    private static final String GETTER_AD_UNIT_ID = "getAdUnitId";
    private static final String GETTER_FORMAT = "getFormat";
    private static final String GETTER_DISPLAY_NAME = "getDisplayName";
    private static final String GETTER_PLACEMENT = "getPlacement";
    private static final String GETTER_NETWORK_PLACEMENT = "getNetworkPlacement";
    private static final String GETTER_CREATIVE_ID = "getCreativeId";
    private static final String GETTER_REVENUE_PRECISION = "getRevenuePrecision";

    static {
        LOG_TAG = AppLovinJson.class.getSimpleName();
        NETWORK_NAME = "AppLovin";
    }

    public static JSONObject createJson(Context context, Object maxAd) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Revenue goes in first and as a double: org.json rejects a NaN or infinite double
            // with JSONException, which ends the try and leaves every later key out.
            jsonObject.put(REVENUE, readRevenue(maxAd));
            jsonObject.put(AD_REVENUE_CURRENCY, USD);
            // readCountryCode and the string readers may return null, and put with a null value
            // removes the key. For example, no country code gives an object without "country".
            jsonObject.put(COUNTRY, readCountryCode(context));
            jsonObject.put(NETWORK_NAME2, readNetworkName(maxAd));
            jsonObject.put(AD_UNIT_ID, readAdUnitId(maxAd));
            jsonObject.put(FORMAT, readFormatName(maxAd));
            jsonObject.put(PLACEMENT, readPlacement(maxAd));
            jsonObject.put(NETWORK_PLACEMENT, readNetworkPlacement(maxAd));
            jsonObject.put(CREATIVE_ID, readCreativeId(maxAd));
            jsonObject.put(REVENUE_PRECISION, readRevenuePrecision(maxAd));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Two hops: the ad's format object, then that object's display name. An exception in either
     * call leaves null, which createJson turns into a missing key.
     */
    private static String readFormatName(Object maxAd) {
        String adFormatName = null;

        try {
            Object adFormat = ReflectionUtils.invokeInstanceMethod(maxAd, GETTER_FORMAT, null);
            adFormatName = (String) ReflectionUtils.invokeInstanceMethod(adFormat, GETTER_DISPLAY_NAME, null);
        } catch (Exception e) {
        }

        return adFormatName;
    }

    private static String readAdUnitId(Object maxAd) {
        return readString(maxAd, GETTER_AD_UNIT_ID, AD_UNIT_ID);
    }

    private static String readCountryCode(Context context) {
        String countryCode = null;

        try {
            // Gets the SDK instance through its static factory, passing the Context as the single
            // argument.
            Object sdkInstance = ReflectionUtils.invokeStaticMethod(
                    SDK_CLASS_NAME, GETTER_INSTANCE, new Class[]{ Context.class }, context
            );

            // Returns before asking a null instance for its configuration.
            if (sdkInstance == null) {
                return null;
            }

            // Configuration, then its country code; an exception in any of the three calls falls
            // to the catch and gives null.
            Object configuration = ReflectionUtils.invokeInstanceMethod(sdkInstance, GETTER_CONFIGURATION, null);
            countryCode = (String) ReflectionUtils.invokeInstanceMethod(configuration, GETTER_COUNTRY_CODE, null);
        } catch (Exception e) {
        }

        return countryCode;
    }

    private static String readCreativeId(Object maxAd) {
        return readString(maxAd, GETTER_CREATIVE_ID, CREATIVE_ID);
    }

    private static String readNetworkName(Object maxAd) {
        return readString(maxAd, GETTER_NETWORK_NAME, NETWORK_NAME2);
    }

    private static String readNetworkPlacement(Object maxAd) {
        return readString(maxAd, GETTER_NETWORK_PLACEMENT, NETWORK_PLACEMENT);
    }

    private static String readPlacement(Object maxAd) {
        return readString(maxAd, GETTER_PLACEMENT, PLACEMENT);
    }

    /**
     * Falls back to 0.0 when the getter can't be called or returns null, so a missing revenue and
     * a zero revenue look the same.
     */
    private static double readRevenue(Object maxAd) {
        return readDouble(maxAd, GETTER_REVENUE, REVENUE);
    }

    private static String readRevenuePrecision(Object maxAd) {
        return readString(maxAd, GETTER_REVENUE_PRECISION, REVENUE_PRECISION);
    }
}
