package app.identity;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.identity.worker.ReferrerHelper;
import app.identity.worker.WorkerThread;

public class TenjinUtils {

  /**
   * Concatenates two arrays into a new array of the first array's type.
   */
  public static <T> T[] concat(T[] a, T[] b) {
    int aLen = a.length;
    int bLen = b.length;

    @SuppressWarnings("unchecked")
    T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);

    return c;
  }

  public static long lastRunMillis = 0;
  private static ReferrerHelper executor;

  /**
   * Random delay in 0..min(attemptNumber², 3600); attempt 10 gives 0..100, and from attempt 60 on
   * the cap is 3600.
   */
  public static long randomBackoff(int attemptNumber) {
    double max = 3600.0;
    double exped = Math.pow(attemptNumber, 2);
    double range = Math.min(max, exped);

    return Math.round(Math.random() * range);
  }

  /**
   * Signs six fields joined with "." in a fixed order; a missing field is included as the text
   * "null", and the server must build the same string.
   */
  public static String hmacSignature(Map<String, String> params, String appSecret) {
    String sig = "";

    // build payload, we are signing the following key feilds
    String bundleId = params.get("bundle_id");
    String platform = params.get("platform");
    String sessionId = params.get("session_id");
    String tenjinId = params.get("tenjin_id");
    String sdkVersion = params.get("sdk_version");
    String sentAt = params.get("sent_at");

    String payload = bundleId +
        "." + platform +
        "." + sessionId +
        "." + tenjinId +
        "." + sdkVersion +
        "." + sentAt;

    try {
      Mac hmac = Mac.getInstance("HmacSHA256");
      // getBytes uses the platform default charset, which must match the verifier's for non-ASCII
      // input.
      SecretKeySpec secret = new SecretKeySpec(appSecret.getBytes(), "HmacSHA256");
      hmac.init(secret);

      // Base64 flag 0 is DEFAULT, which appends a trailing newline to the signature.
      sig = Base64.encodeToString(hmac.doFinal(payload.getBytes()), 0);
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      e.printStackTrace();
    }

    return sig;
  }


  public static Boolean isNullOrEmpty(String incoming) {
    return (incoming == null || incoming.length() == 0);
  }
  /**
   * Joins the pieces with the delimiter between them.
   *
   * @param strings string array of pieces to join
   * @param delimiter String delimiter placed between joined portions
   * @return joined piece strings joined by delimiter
   */
  @NonNull
  public static String join(String[] strings, String delimiter) {
    StringBuilder sb = new StringBuilder();

    // An empty array gives an empty string; no trailing delimiter is added.
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      if (i != strings.length - 1) {
        sb.append(delimiter);
      }
    }
    return sb.toString();
  }

  /**
   * Runs the runnable on a shared background worker thread, started on first use.
   *
   * @param runnable the callback to run on the background thread
   */
  public static void runOnBackgroundThread(Runnable runnable) {
    // Not synchronized: concurrent first calls could start two worker threads.
    if (executor == null) {
      WorkerThread worker = new WorkerThread("TenjinSDKThread");
      worker.start();
      executor = worker;
    }
    executor.post(runnable);
  }

  /**
   * Run a callback on the main Android UI Thread
   *
   * @param runnable the callback to run on the thread
   */
  public static void runOnMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
