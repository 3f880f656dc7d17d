/*
 * Looks up the oaid at construction by probing for two optional libraries through reflection. The
 * first class name found leads to OaidProvider, and the MsaOaidClient path runs only while oaid is
 * still null. A null context skips both, leaving getOaid null and isLimitAdTracking false.
 */
package app.identity;

import android.content.Context;
import android.text.TextUtils;

public class AdIdRequester {
  private static final String TAG = "OaidRequester";

  private String oaid;
  private boolean limitAdTracking;
  Boolean huaweiAvailable = Boolean.FALSE;
  Boolean msaAvailable = Boolean.FALSE;

  public AdIdRequester(Context context) throws Exception {
    if (context == null)
      return;

    fetchAdId(context);
  }

  private void fetchAdId(Context context) throws Exception {
    Class huaweiOaid = ReflectionUtils.loadClass("com.huawei.hms.ads.identifier.AdvertisingIdClient");
    huaweiAvailable = huaweiOaid != null;
    if (huaweiAvailable && TextUtils.isEmpty(oaid)) {
      fetchHuaweiOaid(context);
    }

    // Null, not empty, gates the fallback, so an empty id from the first path stops the second.
    if (this.oaid == null) {
      fetchMsaOaid(context);
    }
  }

  private void fetchMsaOaid(Context context) throws InterruptedException {
    Class msaOaid = ReflectionUtils.loadClass("com.bun.miitmdid.core.MdidSdkHelper");
    msaAvailable = msaOaid != null;
    if (msaAvailable) {
      MsaOaidClient msaRequester = new MsaOaidClient(context);
      // Waits up to 3000 ms; the result is null on timeout or empty when the library cannot be
      // used.
      oaid = msaRequester.fetchOaid(3000);
    }
  }

  private void fetchHuaweiOaid(Context context) throws Exception {
    // 3 is the attempt count; requestOaid retries only on IO failures inside the call.
    Object oaidInfo = OaidProvider.requestOaid(context, 3);
    if (oaidInfo != null) {
      oaid = OaidProvider.getOaidId(oaidInfo);
      limitAdTracking = OaidProvider.getLimitAdTracking(oaidInfo);
    }
  }

  public boolean isLimitAdTracking() {
    return limitAdTracking;
  }

  public String getOaid() {
    return oaid;
  }
}
