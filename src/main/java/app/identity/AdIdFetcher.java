package app.identity;

import android.content.Context;

import app.source.AdIdInfo;
import app.source.AttributionSource;
import app.prefs.PrefsStore;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdIdFetcher {
  public interface Callback {
    void onComplete(AttributionSource deviceStore, AdIdInfo adIdInfo);
  }

  private final AtomicBoolean finished = new AtomicBoolean(false);
  private final Context context;
  private final AttributionSource deviceStore;
  public Callback callback;

  public AdIdFetcher(Context context, PrefsStore sharedPreferences) {
    this.context = context;
    deviceStore = new AttributionSource(context, sharedPreferences);
  }

  public AtomicBoolean isFinished() {
    return finished;
  }

  /**
   * Blocks until both the referrer and ad id threads finish, then calls back on the calling
   * thread.
   */
  public void fetch() {
    final ResultHolder resultHolder = new ResultHolder();

    Thread oaidThread = new Thread() {
      @Override
      public void run() {
        deviceStore.fetchReferrer();
      }
    };

    Thread device = new Thread() {
      @Override
      public void run() {
        try {
          AdIdInfo result = AdIdInfo.load(context);

          // ResultHolder is written by the worker and read after join(), which makes the write
          // visible.
          resultHolder.setResult(result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    try {
      device.start();
      oaidThread.start();

      device.join();
      oaidThread.join();
    } catch (Exception e) {
    }

    // Set before the callback runs, so the callback sees it as finished.
    finished.set(true);

    if (callback != null) {
      // Result is null when AdIdInfo.load threw.
      callback.onComplete(deviceStore, resultHolder.getResult());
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
