/*
 * Combines two objects into one JSONObject. Precision type, value in micros and currency code come
 * from adValue, and the other three keys come from responseInfo. The ad unit id is read straight
 * off responseInfo, while the adapter class name and response id are read off the object its
 * getResponseInfo getter returns. Failed reads give 0 for numbers and drop string keys.
 */
package app.mediation.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadParser extends AdDataReader {
    public static final String PRECISION_TYPE = "precision_type";
    public static final String VALUE_MICROS = "value_micros";
    public static final String CURRENCY_CODE = "currency_code";
    public static final String AD_UNIT_ID = "ad_unit_id";
    public static final String MEDIATION_ADAPTER_CLASS_NAME = "mediation_adapter_class_name";
    public static final String RESPONSE_ID = "response_id";

    private static final String GETTER_PRECISION_TYPE = "getPrecisionType";
    private static final String GETTER_VALUE_MICROS = "getValueMicros";
    private static final String GETTER_CURRENCY_CODE = "getCurrencyCode";
    private static final String GETTER_AD_UNIT_ID = "getAdUnitId";
    private static final String GETTER_MEDIATION_ADAPTER_CLASS_NAME = "getMediationAdapterClassName";
    private static final String GETTER_RESPONSE_ID = "getResponseId";
    private static final String GETTER_RESPONSE_INFO = "getResponseInfo";

    static {
        LOG_TAG = PayloadParser.class.getSimpleName();
        NETWORK_NAME = "AdMob";
    }

    public static JSONObject createJson(Object adValue, Object responseInfo) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PRECISION_TYPE, readPrecisionType(adValue));
            // Micros stay a whole-number amount: a getter giving 1500000 is written as 1500000,
            // with no division.
            jsonObject.put(VALUE_MICROS, readValueMicros(adValue));
            jsonObject.put(CURRENCY_CODE, readCurrencyCode(adValue));
            jsonObject.put(AD_UNIT_ID, readAdUnitId(responseInfo));
            jsonObject.put(MEDIATION_ADAPTER_CLASS_NAME, readMediationAdapterClassName(responseInfo));
            jsonObject.put(RESPONSE_ID, readResponseId(responseInfo));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    private static String readAdUnitId(Object responseInfo) {
        return readString(responseInfo, GETTER_AD_UNIT_ID, AD_UNIT_ID);
    }

    private static String readCurrencyCode(Object adValue) {
        return readString(adValue, GETTER_CURRENCY_CODE, CURRENCY_CODE);
    }

    private static String readMediationAdapterClassName(Object responseInfo) {
        // Calls getResponseInfo on the argument first; the third argument only repeats the getter
        // name. The result, null or not, goes straight to readString.
        Object ResponseInfoClass = readValue(responseInfo, GETTER_RESPONSE_INFO, GETTER_RESPONSE_INFO);
        return readString(ResponseInfoClass, GETTER_MEDIATION_ADAPTER_CLASS_NAME, MEDIATION_ADAPTER_CLASS_NAME);
    }

    private static int readPrecisionType(Object adValue) {
        // precision_type is written as an int; readInt expects an Integer and gives 0 when the
        // read fails or returns null.
        return readInt(adValue, GETTER_PRECISION_TYPE, PRECISION_TYPE);
    }

    private static String readResponseId(Object responseInfo) {
        // Repeats the getResponseInfo call made for the adapter class name, so that getter runs
        // twice per createJson.
        Object ResponseInfoClass = readValue(responseInfo, GETTER_RESPONSE_INFO, GETTER_RESPONSE_INFO);
        return readString(ResponseInfoClass, GETTER_RESPONSE_ID, RESPONSE_ID);
    }

    private static long readValueMicros(Object adValue) {
        return readLong(adValue, GETTER_VALUE_MICROS, VALUE_MICROS);
    }
}
