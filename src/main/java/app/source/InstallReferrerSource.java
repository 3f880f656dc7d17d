/*
 * Adds the app and device fields to request params: package name, platform, the SDK version
 * constant, app and OS version, model, locale, store name and an optional custom source.
 */
package app.source;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;
import java.util.Map;

import app.callback.Tracker;
import app.identity.SourceAppStoreGetter;
import app.identity.TenjinUtils;
import app.source.param.ParamSource;

/**
 * The app and device fields every request carries.
 */
public class InstallReferrerSource implements ParamSource {
    public static final String SDK_VERSION = "1.0.0";

    private final Context context;
    private final String bundleId;
    private String appVersion;

    /**
     * The package name and its version name are read once here; a failed lookup leaves the version
     * null, and addParams then omits app_version.
     */
    public InstallReferrerSource(Context context) {
        this.context = context;
        bundleId = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(bundleId, 0);
            appVersion = info.versionName;
        } catch (Exception e) {
            appVersion = null;
        }
    }

    @Override
    public void addParams(Map<String, String> params) {
        params.put("bundle_id", bundleId);
        params.put("platform", "android");
        params.put("sdk_version", SDK_VERSION);
        if (appVersion != null) {
            params.put("app_version", appVersion);
        }
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        // The default locale's toString, for example "en_US".
        params.put("locale", Locale.getDefault().toString());
        // The store name is looked up anew on every call.
        params.put("app_store", new SourceAppStoreGetter(context).getStoreName());
        // Read from the static on Tracker at each call, so a change applies to the next request;
        // null or empty adds nothing.
        if (!TenjinUtils.isNullOrEmpty(Tracker.customSource)) {
            params.put("custom_source", Tracker.customSource);
        }
    }
}
