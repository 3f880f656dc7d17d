/*
 * Keeps one random UUID per install under "installId" in the store and adds it to every request's
 * params.
 */
package app.source;

import java.util.Map;
import java.util.UUID;

import app.prefs.PrefsStore;
import app.source.param.ParamSource;

/**
 * The id this install reports under: made once and kept in the store.
 */
public class AdvertisingIdSource implements ParamSource {
    private static final String ID_KEY = "installId";

    private final PrefsStore prefs;

    public AdvertisingIdSource(PrefsStore prefs) {
        this.prefs = prefs;
    }

    public String getId() {
        // The read-then-write runs under a lock on the class, so concurrent first callers in this
        // process get the one stored UUID instead of each making their own.
        synchronized (AdvertisingIdSource.class) {
            String id = prefs.getString(ID_KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.putString(ID_KEY, id);
            }
            return id;
        }
    }

    @Override
    public void addParams(Map<String, String> params) {
        params.put("tenjin_id", getId());
    }
}
