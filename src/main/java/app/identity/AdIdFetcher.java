/*
 * Runs the ad-id lookup and the referrer fetch on two parallel threads and blocks in fetch until
 * both end. It then marks the fetcher finished and passes the attribution source and the ad-id
 * result to the callback. The result is null if loading failed, and the caller's thread waits for
 * the slower of the two lookups.
 */
package app.identity;

import android.content.Context;

import app.source.AdIdInfo;
import app.source.AttributionSource;
import app.prefs.PrefsStore;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdIdFetcher {
  public interface Callback {
    void onComplete(AttributionSource attributionSource, AdIdInfo adIdInfo);
  }

  private final AtomicBoolean finished = new AtomicBoolean(false);
  private final Context context;
  private final AttributionSource attributionSource;
  /**
   * Read once, after both threads are joined, so it must be set before fetch; when null, the
   * results only surface through isFinished.
   */
  public Callback callback;

  public AdIdFetcher(Context context, PrefsStore sharedPreferences) {
    this.context = context;
    attributionSource = new AttributionSource(context, sharedPreferences);
  }

  /**
   * Returns the live flag itself, which fetch sets to true just before invoking the callback.
   */
  public AtomicBoolean isFinished() {
    return finished;
  }

  public void fetch() {
    // Carries the result out of the anonymous thread; joining adIdThread makes its write visible
    // here.
    final ResultHolder resultHolder = new ResultHolder();

    Thread referrerThread = new Thread() {
      @Override
      public void run() {
        attributionSource.fetchReferrer();
      }
    };

    Thread adIdThread = new Thread() {
      @Override
      public void run() {
        try {
          AdIdInfo result = AdIdInfo.load(context);

          resultHolder.setResult(result);
        } catch (Exception e) {
          // On failure the holder keeps null, so the callback receives a null AdIdInfo.
          e.printStackTrace();
        }
      }
    };

    try {
      adIdThread.start();
      referrerThread.start();

      adIdThread.join();
      referrerThread.join();
    } catch (Exception e) {
    }

    finished.set(true);

    if (callback != null) {
      callback.onComplete(attributionSource, resultHolder.getResult());
    }
  }

  private class ResultHolder {
    private AdIdInfo result;

    public AdIdInfo getResult() {
      return result;
    }

    public void setResult(AdIdInfo result) {
      this.result = result;
    }
  }
}
