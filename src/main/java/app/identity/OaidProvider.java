/*
 * Wraps calls on an optional advertising-id class through ReflectionUtils. requestOaid returns the
 * info object or null, and the two getters read its id and limit-tracking flag by method name.
 */
package app.identity;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class OaidProvider {
    private static final String TAG = "HuaweiOaid";

    /**
     * Retries recursively: an IOException thrown inside the target, which arrives wrapped in
     * InvocationTargetException, leads to another call with retryCount minus one. With 3, at most
     * three calls are made. Any other failure returns null at once, and a missing class also gives
     * null.
     */
    public static Object requestOaid(Context context, Integer retryCount) {
        if (retryCount <= 0) {
            return null;
        }

        try {
            return ReflectionUtils.invokeStaticMethod("com.huawei.hms.ads.identifier.AdvertisingIdClient",
                "getAdvertisingIdInfo", new Class[]{
                    Context.class
                }, context);
        } catch (Exception e) {
            if(isIoFailure(e)) {
                return requestOaid(context, retryCount-1);
            }
        }

        return null;
    }

    public static String getOaidId(Object oaidInfo) throws Exception {
        return (String)ReflectionUtils.invokeInstanceMethod(oaidInfo, "getId", null);
    }

    public static Boolean getLimitAdTracking(Object oaidInfo) throws Exception {
        return (Boolean)ReflectionUtils.invokeInstanceMethod(oaidInfo, "isLimitAdTrackingEnabled", null);
    }

    private static boolean isIoFailure(Exception e) {
        if (!(e instanceof InvocationTargetException)) {
            return false;
        }
        // Only the cause is checked, so an IOException wrapped deeper inside another exception
        // does not count.
        Throwable targetException = ((InvocationTargetException)e).getTargetException();
        if (targetException instanceof IOException) {
            return true;
        }
        return false;
    }
}
