package beldavex;

import static org.junit.Assert.*;

import android.app.Dialog;
import beldavex.activity.Map;
import beldavex.utility.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loginOpensMap() throws Exception {
        Fleet.start();
        Map map = Fleet.openMap("mario", "rossi1");
        assertEquals(4, Settings.vehicles_list.length);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
    }
}
