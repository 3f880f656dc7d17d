/*
 * Settles the app store once in the constructor: the store set on Tracker, else the manifest
 * meta-data value, else unspecified. getStoreName returns that constant's enum name.
 */
package app.identity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.callback.Tracker;

public class SourceAppStoreGetter {
  private static final String TAG = "SourceAppStoreGetter";

  private Tracker.StoreType store = null;

  // Uses the configured store, else the manifest metadata, else unspecified.
  public SourceAppStoreGetter(Context context) {
    if (context == null)
      return;

    store = Tracker.getStore();

    if (store == null)
      readStoreFromManifest(context);

    if (store == null) {
      store = Tracker.StoreType.unspecified;
    }
  }

  private static String normalizeStoreName(String store) {
    if (store == null) {
      return "";
    }

    // Lowercases and removes all whitespace, so "My Store " becomes "mystore", since valueOf needs
    // an exact constant name.
    return store.toLowerCase().replaceAll("\\s", "");
  }

  private void readStoreFromManifest(Context context) {
    PackageManager pm = context.getPackageManager();

    // get current package name
    String pName = context.getPackageName();

    try {
      ApplicationInfo appInfo = pm.getApplicationInfo(pName, PackageManager.GET_META_DATA);
      // A missing key gives null, which becomes "" and makes valueOf throw. The catch then leaves
      // store null, so the constructor falls back to unspecified.
      String storeName = appInfo.metaData.getString("TENJIN_APP_STORE");

      store = Tracker.StoreType.valueOf(normalizeStoreName(storeName));
    } catch (Exception e) {
      store = null;

    }
  }

  public String getStoreName() {
    return store.name();
  }
}
