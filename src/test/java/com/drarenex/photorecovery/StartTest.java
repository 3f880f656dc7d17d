package com.drarenex.photorecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.drarenex.photorecovery.activity.Recovery2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startScansAndShowsWhatItFound() throws Exception {
        TestSupport.tracking();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        byte[] jpeg = new byte[20 * 1024];
        jpeg[0] = (byte) 0xFF; jpeg[1] = (byte) 0xD8; jpeg[2] = (byte) 0xFF; jpeg[3] = (byte) 0xE1;
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "a.jpg"))) {
            out.write(jpeg);
        }
        ActivityController<Recovery2Activity> controller = Robolectric.buildActivity(Recovery2Activity.class).setup();
        Recovery2Activity activity = controller.get();
        TextView status = activity.findViewById(R.id.status);
        TestSupport.idleUntil(() -> status.getText().length() > 0, 10000);
        assertEquals("1 photos found", ((TextView) activity.findViewById(R.id.found_count)).getText().toString());
        ListView list = activity.findViewById(R.id.results);
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.idleUntil(() -> TestSupport.received().stream().anyMatch(r -> r.path.equals("/v0/event")), 10000);
        controller.destroy();
    }
}
