/*
 * Gathers the device's advertising identifiers once in load and writes the ones found into request
 * params through addParams. The Google and OAID lookups each sit in their own try, so a failure in
 * one leaves its fields null while the other still fills.
 */
package app.source;

import android.content.Context;

import java.util.Map;

import app.identity.AdIdRequester;
import app.identity.ImeiProvider;
import app.identity.ReflectionUtils;
import app.source.param.ParamSource;

/**
 * The device's advertising identifiers, each present only where the device has it.
 */
public class AdIdInfo implements ParamSource {
    private String advertisingId;
    private Boolean limitAdTracking;
    private String oaid;
    private String imei;

    public static AdIdInfo load(Context context) {
        AdIdInfo info = new AdIdInfo();
        try {
            // Calls the Google advertising id client by class name; if the class is missing or a
            // call throws, the empty catch leaves both the id and the limit flag null.
            Object googleInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                    "getAdvertisingIdInfo", new Class[]{Context.class}, context);
            info.advertisingId = (String) ReflectionUtils.invokeInstanceMethod(googleInfo, "getId", null);
            info.limitAdTracking = (Boolean) ReflectionUtils.invokeInstanceMethod(googleInfo, "isLimitAdTrackingEnabled", null);
        } catch (Exception e) {
        }
        try {
            AdIdRequester requester = new AdIdRequester(context);
            info.oaid = requester.getOaid();
            // The OAID provider's limit flag is taken only when an OAID came back and the Google
            // lookup gave no flag; a flag from Google is never replaced.
            if (info.oaid != null && info.oaid.length() > 0 && info.limitAdTracking == null) {
                info.limitAdTracking = requester.isLimitAdTracking();
            }
        } catch (Exception e) {
        }
        // Outside any try, so an exception from the IMEI lookup leaves load.
        info.imei = new ImeiProvider(context).getImei();
        return info;
    }

    @Override
    public void addParams(Map<String, String> params) {
        putIfPresent(params, "advertising_id", advertisingId);
        putIfPresent(params, "oaid", oaid);
        putIfPresent(params, "imei", imei);
        // Sent as "true" or "false", and left out when neither lookup gave a flag; empty
        // identifier strings are left out like nulls.
        if (limitAdTracking != null) {
            params.put("limit_ad_tracking", String.valueOf(limitAdTracking));
        }
    }

    private static void putIfPresent(Map<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }
}
