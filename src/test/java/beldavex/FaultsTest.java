/*
 * Robolectric checks two edge cases: a route request that gets an unusable answer, and the
 * placement of a vehicle label on a small screen. The route test runs a local HTTP server that
 * counts requests, and waits on the main looper for the StreetPath result. The label test lays out
 * a MapView by hand and records where the VehicleOverlay writes its text.
 */
package beldavex;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import beldavex.activity.Map;
import beldavex.utility.Settings;
import beldavex.utility.StreetPath;
import beldavex.utility.Vehicle;
import beldavex.utility.VehicleOverlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FaultsTest {
    @Test
    public void streetPathWithoutPointsHandsNullAfterOneRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is then read back to build
        // Settings.mapsURL.
        HttpServer noRoute = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noRoute.createContext("/", ex -> {
            requests.incrementAndGet();
            // The declared length 8 matches the 8 bytes of "no route", so the reply is complete
            // and well formed, just not a route.
            ex.sendResponseHeaders(200, 8);
            ex.getResponseBody().write("no route".getBytes());
            ex.close();
        });
        noRoute.start();
        Settings.mapsURL = "http://127.0.0.1:" + noRoute.getAddress().getPort() + "/";
        Message[] got = new Message[1];
        new StreetPath(new GeoPoint(45464203, 9189982), new GeoPoint(41902782, 12496366), new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        }).start();
        Fleet.await(() -> got[0] != null);
        noRoute.stop(0);
        assertNull(got[0].obj);
        // Exactly one request proves StreetPath gives up after a useless answer instead of
        // retrying.
        assertEquals(1, requests.get());
    }

    @Test
    @Config(qualifiers = "normal-mdpi")
    public void labelOnNormalMdpiScreenTakesTheHvgaMargins() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication(), null);
        // With the normal-mdpi qualifier the density is 1, so dp equal pixels and the 320x480
        // layout puts the centre at (160, 240).
        mapView.layout(0, 0, 320, 480);
        Vehicle vehicle = new Vehicle(1, "V", "Truck 1", "AB123CD", "Iveco", "verde", "0", 2, "0");
        Fleet.Recorder canvas = new Fleet.Recorder();
        VehicleOverlay overlay = new VehicleOverlay(RuntimeEnvironment.getApplication(), null, vehicle);
        mapView.getController().setCenter(new GeoPoint(45000000, 9000000));
        Map.map = mapView;
        // The vehicle sits on the map centre, so it projects to y = 240. The label is then
        // expected at 240 - 30 - 4.5 = 205.5.
        vehicle.setPosition(new GeoPoint(45000000, 9000000));
        overlay.draw(canvas, mapView, false);
        // icon 30 dp tall, then the hvga label margin of 4.5 dp above it
        assertEquals(240 - 30 - 4.5f, canvas.textAt.get(0).y, 0.01f);
    }
}
