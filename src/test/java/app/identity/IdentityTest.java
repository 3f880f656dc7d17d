/*
 * Tests the OAID lookup order, its retry rule and the app store lookup against the static fields
 * of the AdvertisingIdClient and MdidSdkHelper test classes. These statics persist across tests.
 * setUp zeroes their call counters, and tearDown clears their values and failure switches.
 */
package app.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.callback.Tracker;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        com.drarenex.photorecovery.TestSupport.awaitAppTracker();
        AdvertisingIdClient.calls = 0;
        MdidSdkHelper.calls = 0;
    }

    @After
    public void tearDown() throws Exception {
        AdvertisingIdClient.oaid = null;
        AdvertisingIdClient.ioFailures = 0;
        AdvertisingIdClient.otherFailure = false;
        MdidSdkHelper.oaid = null;
        MdidSdkHelper.initFails = false;
        com.drarenex.photorecovery.TestSupport.awaitAppTracker();
    }

    @Test
    public void oaidIsRetriedOnIoFailuresOnly() {
        // Two I/O failures with three attempts allowed means the third call succeeds, so calls
        // ends at 3.
        AdvertisingIdClient.ioFailures = 2;
        assertNotNull(OaidProvider.requestOaid(app, 3));
        assertEquals(3, AdvertisingIdClient.calls);

        AdvertisingIdClient.calls = 0;
        // Three I/O failures use up all three attempts, and the result is null.
        AdvertisingIdClient.ioFailures = 3;
        assertNull(OaidProvider.requestOaid(app, 3));
        assertEquals(3, AdvertisingIdClient.calls);

        AdvertisingIdClient.calls = 0;
        // A failure that is not I/O stops after the first call, with no retry.
        AdvertisingIdClient.otherFailure = true;
        assertNull(OaidProvider.requestOaid(app, 3));
        assertEquals(1, AdvertisingIdClient.calls);
    }

    @Test
    public void huaweiOaidComesFirstThenMsa() throws Exception {
        AdvertisingIdClient.oaid = "huawei-1";
        MdidSdkHelper.oaid = "msa-1";
        // When the hms client has an id, the MSA SDK is never initialized.
        assertEquals("huawei-1", new AdIdRequester(app).getOaid());
        assertEquals(0, MdidSdkHelper.calls);
        AdvertisingIdClient.oaid = null;
        // Once the hms id is null, the lookup falls back to MSA, which makes exactly one call.
        assertEquals("msa-1", new AdIdRequester(app).getOaid());
        assertEquals(1, MdidSdkHelper.calls);
        MdidSdkHelper.initFails = true;
        // A failed MSA init gives an empty string rather than null. The argument 3000 is the
        // timeout passed to fetchOaid.
        assertEquals("", new MsaOaidClient(app).fetchOaid(3000));
    }

    @Test
    public void storeIsConfiguredElseManifestElseUnspecified() throws Exception {
        // With no metadata and no configured store, the name is "unspecified".
        assertEquals("unspecified", new SourceAppStoreGetter(app).getStoreName());
        Bundle metaData = new Bundle();
        metaData.putString("TENJIN_APP_STORE", "Google Play");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The manifest value "Google Play" is normalized to "googleplay".
        assertEquals("googleplay", new SourceAppStoreGetter(app).getStoreName());
        // A store set on the tracker takes precedence over the manifest metadata.
        Tracker.getInstance(app, "KEY").setStore(Tracker.StoreType.amazon);
        assertEquals("amazon", new SourceAppStoreGetter(app).getStoreName());
    }
}
