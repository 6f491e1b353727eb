/*
 * Exercises the vehicle details dialog of the Map activity. setUp logs in through Fleet.openMap,
 * takes the dialog then showing as the vehicle list, simulates a GPS fix and runs the main looper
 * so the app sees it. The Street shadow answers every Geocoder lookup with one fixed address. Each
 * test presses a row's icon, waits for a new VehiclePopup, and checks its texts, the intents it
 * starts, speech, map centring, failure toasts, and that every image button fits fully on screen
 * and is at least 40 dp wide.
 */
package beldavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.utility.Settings;
import beldavex.utility.Vehicle;
import beldavex.utility.VehiclePopup;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VehicleDetailsTest.Street.class)
public class VehicleDetailsTest {
    /* the device's geocoder: one address for any place */
    @Implements(Geocoder.class)
    public static class Street {
        /**
         * The place and the maximum are ignored. The details join the three address lines with
         * spaces, which gives "Address: Piazza del Duomo 1 Milano Italia".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Piazza del Duomo 1");
            address.setAddressLine(1, "Milano");
            address.setAddressLine(2, "Italia");
            return Collections.singletonList(address);
        }
    }

    Map map;
    /**
     * The dialog showing right after login, used as the vehicle list whose rows the tests press.
     */
    Dialog list;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        map = Fleet.openMap("mario", "rossi1");
        list = Fleet.dialog();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.070312);
        here.setLongitude(7.686856);
        // The looper must idle after the fix is simulated so that location listeners run before
        // any test reads the distance or the map centre.
        shadowOf((LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /* presses the icon of a list row and waits for the vehicle's details */
    Dialog details(int row) {
        // The dialog already showing is remembered so the wait ends only on a different popup.
        // Without this, asking for row 0's details twice in one test would return the old dialog
        // at once.
        Dialog before = Fleet.dialog();
        Fleet.row(list, row).findViewById(R.id.image).performClick();
        Fleet.await(() -> Fleet.dialog() instanceof VehiclePopup && Fleet.dialog() != before);
        return Fleet.dialog();
    }

    /* presses the icon of a list row whose details fail: the loading dialog closes with the message */
    void fails(int row, String message) {
        Fleet.row(list, row).findViewById(R.id.image).performClick();
        // Right after the press, the latest dialog is the loading one. It must have closed by the
        // time the failure toast appears.
        Dialog loading = Fleet.dialog();
        Fleet.await(() -> message.equals(Fleet.toast()));
        assertFalse(loading.isShowing());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rowIconOpensTheVehiclesDetails() {
        Dialog truck = details(0);
        assertEquals("Truck 1", text(truck, R.id.title));
        assertNotNull(truck.findViewById(R.id.phone));
        assertEquals("Address: Piazza del Duomo 1 Milano Italia", text(truck, R.id.address).trim());
        // 126 km matches the great-circle distance from the fix set in setUp to
        // 45.464203,9.189982, the point the navigator intents target. That is about 1.13 degrees
        // of arc times 111 km.
        assertEquals("Distance: 126 km", text(truck, R.id.dist).trim());
        assertEquals("Speed: 50 km/h", text(truck, R.id.speed).trim());
        // Opening a vehicle's details also marks its entry in Settings.vehicles_list as checked.
        assertTrue(Settings.vehicles_list[0].getChecked());

        Dialog car = details(1);
        assertEquals("Car 2", text(car, R.id.title));
        // A vehicle without a phone gets no phone button, and its missing driver shows the
        // NotAvailable text.
        assertNull(car.findViewById(R.id.phone));
        assertEquals("Driver: " + Fleet.text(R.string.NotAvailable), text(car, R.id.driver).trim());

        // the bike has no fix yet
        fails(3, Fleet.text(R.string.PositionNotFound));
        // The failures are forced in order. First a changed session ID makes the server refuse the
        // session. Then, with that still broken, a port where nothing listens makes the request
        // itself fail, which gives the no-network message.
        Settings.sessionID++;
        fails(0, MapJobsTest.EXPIRED);
        Settings.serverURL = "http://127.0.0.1:1/";
        fails(0, Fleet.text(R.string.MsgNoNetwork));
    }

    @Test
    public void offlineTheRowIconSpeaksTheMessage() {
        // When offline, the press speaks the no-network message through TextToSpeech.
        Fleet.offline();
        Fleet.row(list, 0).findViewById(R.id.image).performClick();
        assertEquals(Fleet.text(R.string.MsgNoNetwork), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void callAndSpeechActions() {
        details(0).findViewById(R.id.phone).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI keeps the space after "tel:" exactly as the popup builds it.
        assertEquals("tel: 3331234567", call.getData().toString());

        Dialog truck = details(0);
        // This is the speech engine created with this popup. Pressing back at the end must shut
        // this same instance down.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No language is available yet, so the audio button shows the install toast and starts the
        // TTS data installer.
        truck.findViewById(R.id.audio).performClick();
        assertEquals(Fleet.text(R.string.IntallTTS), Fleet.toast());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(map).getNextStartedActivity().getAction());

        // Once the current locale is available, the same button speaks the address followed by
        // model, plate and speed.
        ShadowTextToSpeech.addLanguageAvailability(Settings.locale);
        truck.findViewById(R.id.audio).performClick();
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken, spoken.startsWith("Piazza del Duomo 1"));
        assertTrue(spoken, spoken.endsWith(", Model Iveco Daily, Plate AB123CD, Speed 50 " + Fleet.text(R.string.Km_h)));

        truck.findViewById(R.id.tracking).performClick();
        assertEquals(Fleet.text(R.string.ServiceNotActive), Fleet.toast());
        // The toasts are cleared so the chronology check cannot pass on the toast left by the
        // tracking button.
        org.robolectric.shadows.ShadowToast.reset();
        truck.findViewById(R.id.chronology).performClick();
        assertEquals(Fleet.text(R.string.ServiceNotActive), Fleet.toast());
        truck.onBackPressed();
        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void navigatorDrivesOrWalksToTheVehicle() {
        details(0).findViewById(R.id.navigator).performClick();
        Dialog navigator = Fleet.dialog();
        assertEquals(Fleet.text(R.string.NAVIGATOR), text(navigator, R.id.title));
        navigator.findViewById(R.id.drive).performClick();
        // Driving sends only q=lat,lon. Walking adds &mode=w.
        assertEquals("google.navigation:q=45.464203,9.189982", shadowOf(map).getNextStartedActivity().getData().toString());

        details(0).findViewById(R.id.navigator).performClick();
        Fleet.dialog().findViewById(R.id.walk).performClick();
        assertEquals("google.navigation:q=45.464203,9.189982&mode=w", shadowOf(map).getNextStartedActivity().getData().toString());

        Vehicle bike = Settings.vehicles_list[3];
        // An empty position date and a blank start date give a popup whose navigator button
        // reports PositionNotFound instead of starting navigation.
        bike.setPositionDate("");
        bike.setStartDate(" ");
        VehiclePopup nowhere = new VehiclePopup(map, map, null, bike, "", "");
        nowhere.show();
        nowhere.findViewById(R.id.navigator).performClick();
        assertEquals(Fleet.text(R.string.PositionNotFound), Fleet.toast());
    }

    @Test
    public void mapsCentresOnTheVehicleAndClosesTheList() {
        details(1).findViewById(R.id.maps).performClick();
        // The car's maps button sets zoom 20 and a centre equal to the setUp fix in microdegrees.
        // It also closes the vehicle list.
        assertEquals(20, Map.map.getZoomLevel());
        assertEquals(45070312, Map.map.getMapCenter().getLatitudeE6());
        assertEquals(7686856, Map.map.getMapCenter().getLongitudeE6());
        assertFalse(list.isShowing());
    }

    @Test
    public void everyButtonOfTheMapAndTheDetailsLiesWholeOnTheScreen() {
        float dp = map.getResources().getDisplayMetrics().density;
        // The map window and two popups are checked. Only ImageButtons among the touchables count.
        for (View window : new View[] {map.getWindow().getDecorView(), details(0).getWindow().getDecorView(), details(1).getWindow().getDecorView()})
            for (View button : window.getTouchables()) {
                if (!(button instanceof ImageButton)) continue;
                Rect shown = new Rect();
                String name = button.toString();
                // A button lies wholly on screen only if its visible rectangle exists and matches
                // its full width and height.
                assertTrue(name, button.getGlobalVisibleRect(shown));
                assertEquals(name, button.getWidth(), shown.width());
                assertEquals(name, button.getHeight(), shown.height());
                // 40 dp is converted through the density: at density 1.5, a button needs at least
                // 60 pixels.
                assertTrue(name + " is " + button.getWidth() / dp + " dp", button.getWidth() >= 40 * dp);
            }
    }
}
