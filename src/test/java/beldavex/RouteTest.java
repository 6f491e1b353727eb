/*
 * Checks under Robolectric that StreetPath posts the route between two points to a Handler on the
 * main looper, and that Distance.getDistance and Map.getRound give the expected numbers. The route
 * test starts the background work and waits in Fleet.await until the handler has stored a message
 * object; only then does it cast and inspect it.
 */
package beldavex;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import beldavex.activity.Map;
import beldavex.utility.Distance;
import beldavex.utility.StreetPath;

import com.google.android.maps.GeoPoint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    static final GeoPoint MILAN = new GeoPoint(45464203, 9189982), ROME = new GeoPoint(41902782, 12496366);

    @Test
    @SuppressWarnings("unchecked")
    public void streetPathHandsTheDecodedRoute() throws Exception {
        Fleet.start();
        Object[] got = new Object[1];
        new StreetPath(MILAN, ROME, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // A null msg.obj is stored as the string "null" so that the wait still ends. The
                // cast to List then fails instead of leaving the test hanging.
                got[0] = msg.obj == null ? "null" : msg.obj;
            }
        }).start();
        Fleet.await(() -> got[0] != null);
        List<GeoPoint> route = (List<GeoPoint>) got[0];
        assertEquals(4, route.size());
        assertSame(MILAN, route.get(0));
        // The middle points keep five decimals. For example, 45.464203 becomes 45.46420 and reads
        // back as 45464200 microdegrees, and 12.496366 becomes 12.49637 and reads back as
        // 12496370.
        assertEquals(45464200, route.get(1).getLatitudeE6());
        assertEquals(9189980, route.get(1).getLongitudeE6());
        assertEquals(41902780, route.get(2).getLatitudeE6());
        assertEquals(12496370, route.get(2).getLongitudeE6());
        assertSame(ROME, route.get(3));
    }

    @Test
    public void distanceAndRounding() {
        assertEquals(477, Distance.getDistance(MILAN, ROME), 2);
        assertEquals(0, Distance.getDistance(MILAN, null), 0);
        assertEquals(0, Distance.getDistance(MILAN, MILAN), 0);
        assertEquals(3.14, Map.getRound(3.14159, 2), 0);
        // A negative place count rounds to the left of the point, so 1234 with -2 gives 1200.
        assertEquals(1200, Map.getRound(1234, -2), 0);
    }
}
