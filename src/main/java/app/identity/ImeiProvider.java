/*
 * Reads the device id from TelephonyManager once, in the constructor. Any exception, such as a
 * missing permission, leaves imei null, as does a null context.
 */
package app.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public class ImeiProvider {
    private static final String TAG = "ImeiRequester";

    private String imei;


    @SuppressLint("MissingPermission")
    public ImeiProvider(Context context) {
        if (context == null)
            return;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {}
    }

    public String getImei() {
        return imei;
    }
}
