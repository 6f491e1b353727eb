/*
 * Robolectric drives Map against the local fleet server, from logging in to leaving it. Each test
 * logs in through Fleet.openMap, then presses buttons, menu items and dialog rows. It checks the
 * shared state that Map and Settings expose: Map.map's overlays and centre,
 * Settings.vehicles_list, and the poller Map.upd. Replies arrive on request threads, so every wait
 * goes through Fleet.await or redrawn, which idle the main looper until a condition holds.
 * Coordinates are compared as microdegree integers. A fit of two vehicles centres on the integer
 * midpoint of their coordinates.
 */
package beldavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;

import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.activity.Webview;
import beldavex.utility.ManagePopup;
import beldavex.utility.Settings;
import beldavex.utility.UpdatePosition;
import beldavex.utility.Vehicle;
import beldavex.utility.VehicleOverlay;
import beldavex.utility.VehiclePopup;

import com.google.android.maps.Overlay;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    @Before
    public void setUp() throws Exception {
        // Map and Settings keep static state across tests, so it is reset before each one.
        Fleet.start();
    }

    static List<Overlay> overlays() {
        // Overlay 0 is always Map.my_marker, the own-position marker, in these tests; each shown
        // vehicle adds one more overlay.
        return Map.map.getOverlays();
    }

    static Vehicle vehicle(int i) {
        return Settings.vehicles_list[i];
    }

    static void assertCentre(int latE6, int lonE6) {
        assertEquals(latE6, Map.map.getMapCenter().getLatitudeE6());
        assertEquals(lonE6, Map.map.getMapCenter().getLongitudeE6());
    }

    /**
     * Text the server sends in a "0|message" reply once the session ID no longer matches. Tests
     * increment Settings.sessionID to provoke it.
     */
    static final String EXPIRED = "Session not valid: log in again";

    /* presses, then waits until a reply has redrawn the map */
    static void redrawn(Runnable press) {
        // The invalidation flag is cleared first, so that an earlier redraw cannot end the wait.
        // This wait is for the cases where nothing visible changes, such as a vehicle with no fix.
        shadowOf(Map.map).clearWasInvalidated();
        press.run();
        Fleet.await(() -> shadowOf(Map.map).wasInvalidated());
    }

    /* mario's vehicles list, with the vehicles at these rows checked by their boxes */
    static Dialog check(Dialog list, int... rows) {
        // Each click toggles a box, so a row listed twice ends unchecked, and a row that was
        // already checked becomes unchecked.
        for (int row : rows) Fleet.row(list, row).findViewById(R.id.checkbox).performClick();
        return list;
    }

    @Test
    public void oneVehicleIsShownAtOnce() {
        // anna has a single vehicle, so Map skips the list: the vehicle is checked by itself,
        // fetched, drawn and centred.
        Fleet.openMap("anna", "verdi2");
        Fleet.await(() -> overlays().size() == 2);
        assertSame(Map.my_marker, overlays().get(0));
        assertTrue(overlays().get(1) instanceof VehicleOverlay);
        assertTrue(vehicle(0).getChecked());
        assertCentre(41902782, 12496366);
    }

    @Test
    public void severalVehiclesOpenTheList() {
        Fleet.openMap("mario", "rossi1");
        assertTrue(Fleet.dialog().isShowing());
        assertEquals(Fleet.text(R.string.VEHICLES), ((android.widget.TextView) Fleet.dialog().findViewById(R.id.title)).getText().toString());
        // With four vehicles, nothing is fetched until the user picks some, so only the
        // own-position marker is on the map.
        assertEquals(1, overlays().size());
    }

    @Test
    public void noVehicleToastsMsgVehicle() {
        Settings.vehicles_list = new Vehicle[0];
        // Map is built straight from the empty list set above, without a login.
        Robolectric.buildActivity(Map.class).setup();
        assertEquals(Fleet.text(R.string.MsgVehicle), Fleet.toast());
    }

    /* a GPS fix, handed to the app's listener */
    static void fix(LocationManager lm, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Two seconds of looper time pass before the fix is stamped, so successive fixes carry
        // different times.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Runs the callbacks that the simulated fix posted, so Map has updated its position before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void ownPositionIsFollowedUntilTheMapIsTouched() {
        Map map = Fleet.openMap("mario", "rossi1");
        Fleet.dialog().dismiss();
        map.findViewById(R.id.gps).performClick();
        // No fix has arrived yet, so the gps button has no position to centre on.
        assertEquals(Fleet.text(R.string.PositionNotFound), Fleet.toast());

        LocationManager lm = (LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE);
        fix(lm, 45.5, 9.25);
        assertEquals(45500000, Map.currentPosition.getLatitudeE6());
        // 45.5 and 9.25 degrees become 45500000 and 9250000 in E6 units. Following is on, so the
        // map recentres.
        assertCentre(45500000, 9250000);

        Fleet.tap(Map.map, 10, 10);
        // A tap on the map turns following off. The next fix still updates currentPosition but no
        // longer moves the centre.
        assertFalse(Map.follow);
        fix(lm, 45.6, 9.3);
        assertEquals(45600000, Map.currentPosition.getLatitudeE6());
        assertCentre(45500000, 9250000);

        // The gps button turns following back on and centres at once on the latest fix.
        map.findViewById(R.id.gps).performClick();
        assertTrue(Map.follow);
        assertCentre(45600000, 9300000);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Fleet.text(R.string.MsgGpsDisabled), Fleet.toast());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Fleet.text(R.string.MsgGpsEnabled), Fleet.toast());
    }

    @Test
    public void reloadFetchesTheCheckedVehiclesAndFitsThem() {
        Map map = Fleet.openMap("mario", "rossi1");
        Dialog first = Fleet.dialog();
        first.dismiss();
        map.findViewById(R.id.reload).performClick();
        // With nothing checked, reload opens a new vehicle list instead of fetching.
        assertNotSame(first, Fleet.dialog());
        assertTrue(Fleet.dialog().isShowing());

        check(Fleet.dialog(), 0, 1).dismiss();
        map.findViewById(R.id.reload).performClick();
        Fleet.await(() -> vehicle(1).getPosition() != null);
        assertEquals(45464203, vehicle(0).getPosition().getLatitudeE6());
        assertEquals(50, vehicle(0).getSpeed());
        assertEquals("15/12/2026 10:00", vehicle(0).getPositionDate());
        // Vehicle 2 was not checked, so it was not fetched and has no position.
        assertNull(vehicle(2).getPosition());
        // Worked example: (45464203 + 45070312) / 2 = 45267257 and (9189982 + 7686856) / 2 =
        // 8438419, with integer division dropping the half.
        assertCentre((45464203 + 45070312) / 2, (9189982 + 7686856) / 2);

        // the bike alone has no fix yet: the map stays where it is
        map.findViewById(R.id.vehicles).performClick();
        // Rows 0 and 1 are still checked, so clicking them unchecks them and leaves row 3, the
        // bike, checked alone.
        check(Fleet.dialog(), 0, 1, 3).dismiss();
        redrawn(() -> map.findViewById(R.id.reload).performClick());
        assertCentre((45464203 + 45070312) / 2, (9189982 + 7686856) / 2);

        Settings.sessionID++;
        map.findViewById(R.id.reload).performClick();
        Fleet.await(() -> EXPIRED.equals(Fleet.toast()));

        Fleet.offline();
        map.findViewById(R.id.reload).performClick();
        // No wait is needed: the network check fails before any request and the toast appears at
        // once.
        assertEquals(Fleet.text(R.string.MsgNoNetwork), Fleet.toast());
    }

    @Test
    public void vehiclesButtonOpensTheListOnlyForSeveral() {
        Map map = Fleet.openMap("mario", "rossi1");
        Dialog first = Fleet.dialog();
        first.dismiss();
        map.findViewById(R.id.vehicles).performClick();
        // With several vehicles, the button opens a new list each time.
        assertNotSame(first, Fleet.dialog());
        assertTrue(Fleet.dialog().isShowing());

        Settings.vehicles_list = new Vehicle[] {vehicle(0)};
        map.findViewById(R.id.vehicles).performClick();
        // A single vehicle gives a toast instead of a list.
        assertEquals(Fleet.text(R.string.MsgVehicle), Fleet.toast());
    }

    @Test
    public void vehicleListSelectsAndShows() {
        Map map = Fleet.openMap("mario", "rossi1");
        Dialog list = Fleet.dialog();
        Button all = list.findViewById(R.id.select_all);
        assertEquals(Fleet.text(R.string.BtSelectAll), all.getText().toString());
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        all.performClick();
        // Pressing select all shuts down the TextToSpeech instance the list had created.
        assertTrue(shadowOf(speech).isShutdown());
        assertEquals(Fleet.text(R.string.BtDeselectAll), all.getText().toString());
        for (int i = 0; i < 4; i++) {
            // Select all sets both the vehicles' checked flags and the boxes in the rows.
            assertTrue(vehicle(i).getChecked());
            assertTrue(((CheckBox) Fleet.row(list, i).findViewById(R.id.checkbox)).isChecked());
        }
        all.performClick();
        assertEquals(Fleet.text(R.string.BtSelectAll), all.getText().toString());
        for (int i = 0; i < 4; i++) {
            assertFalse(vehicle(i).getChecked());
            assertFalse(((CheckBox) Fleet.row(list, i).findViewById(R.id.checkbox)).isChecked());
        }

        list.findViewById(R.id.show).performClick();
        // Show with nothing selected gives a toast and leaves the dialog open.
        assertEquals(Fleet.text(R.string.VehiclesNotSelected), Fleet.toast());

        // Row 2 is clicked twice, so it ends unchecked and only rows 0 and 1 are shown.
        check(list, 0, 1, 2, 2);
        assertFalse(vehicle(2).getChecked());
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        list.findViewById(R.id.show).performClick();
        assertFalse(list.isShowing());
        assertTrue(shadowOf(speech).isShutdown());
        Fleet.await(() -> vehicle(1).getPosition() != null);
        // The marker plus the two shown vehicles gives three overlays, and the fit is the same
        // midpoint as in the reload test.
        assertEquals(3, overlays().size());
        assertSame(Map.my_marker, overlays().get(0));
        assertCentre((45464203 + 45070312) / 2, (9189982 + 7686856) / 2);

        map.findViewById(R.id.vehicles).performClick();
        // Closing the list with back also shows the checked vehicles, so vehicle 2 is fetched and
        // a fourth overlay appears.
        check(Fleet.dialog(), 2).onBackPressed();
        Fleet.await(() -> vehicle(2).getPosition() != null);
        assertEquals(4, overlays().size());

        // the bike alone has no fix yet: the map stays where it is
        com.google.android.maps.GeoPoint centre = Map.map.getMapCenter();
        map.findViewById(R.id.vehicles).performClick();
        // Rows 0 to 2 were checked, so these clicks leave only the bike. With no fix it cannot
        // move the map, so the test waits for the redraw and compares with the saved centre.
        Dialog bike = check(Fleet.dialog(), 0, 1, 2, 3);
        redrawn(() -> bike.findViewById(R.id.show).performClick());
        assertCentre(centre.getLatitudeE6(), centre.getLongitudeE6());

        Settings.sessionID++;
        map.findViewById(R.id.vehicles).performClick();
        // The list is shown without changing any box, to send one more fetch with the bad session.
        Fleet.dialog().findViewById(R.id.show).performClick();
        Fleet.await(() -> EXPIRED.equals(Fleet.toast()));
    }

    @Test
    public void vehicleMarkerDrawsAndOpensItsDetailsOnTap() {
        Fleet.openMap("anna", "verdi2");
        Fleet.await(() -> overlays().size() == 2);
        // The vehicle's pixel point is the reference for the label, the icon and the taps.
        android.graphics.Point at = Map.map.getProjection().toPixels(vehicle(0).getPosition(), null);
        Fleet.Recorder canvas = new Fleet.Recorder();
        Map.map.draw(canvas);
        assertTrue(canvas.texts.contains("School bus"));
        android.graphics.PointF icon = canvas.bitmapAt.get(canvas.bitmapAt.size() - 1);
        // The last bitmap drawn is the vehicle icon. Its top-left is expected 30 px above and 11.5
        // px left of the vehicle's point, within 1 px.
        assertEquals(at.y - 30, icon.y, 1);
        assertEquals(at.x - 11.5, icon.x, 1);

        Dialog before = Fleet.dialog();
        // 40 px to the right falls outside the icon, so no dialog opens.
        Fleet.tap(Map.map, at.x + 40, at.y - 10);
        assertSame(before, Fleet.dialog());
        Fleet.tap(Map.map, at.x, at.y - 10);
        Dialog loading = Fleet.dialog();
        // A tap on the icon shows a ProgressDialog first. The VehiclePopup replaces it once the
        // details reply arrives.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        Fleet.await(() -> Fleet.dialog() instanceof VehiclePopup);
        assertFalse(loading.isShowing());
        assertEquals("School bus", ((android.widget.TextView) Fleet.dialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void companyListSwitchesCompany() {
        Map map = Fleet.openMap("mario", "rossi1");
        check(Fleet.dialog(), 0).findViewById(R.id.show).performClick();
        Fleet.await(() -> overlays().size() == 2);

        shadowOf(map).clickMenuItem(Menu.FIRST);
        assertEquals(Fleet.text(R.string.MsgSelectCompany), ((android.widget.TextView) Fleet.dialog().findViewById(R.id.title)).getText().toString());
        // Picking row 1 switches to company 20. The vehicle overlays are removed at once, and the
        // company name is shown before its list arrives.
        Fleet.click(Fleet.dialog(), 1);
        assertEquals(20, Settings.companyID);
        assertEquals(1, overlays().size());
        assertEquals("Scuolabus Sud", Fleet.toast());
        // The new company's list holds one vehicle, which is shown by itself, bringing the
        // overlays back to two.
        Fleet.await(() -> Settings.vehicles_list.length == 1 && overlays().size() == 2);
        assertEquals("School bus", vehicle(0).getName());

        // a list that can't be read leaves the company without vehicles
        shadowOf(map).clickMenuItem(Menu.FIRST);
        // Row 2's vehicle list cannot be read, so the company is left with an empty list and the
        // no-vehicle toast.
        Fleet.click(Fleet.dialog(), 2);
        Fleet.await(() -> Settings.vehicles_list.length == 0);
        assertEquals(Fleet.text(R.string.MsgVehicle), Fleet.toast());

        Settings.sessionID++;
        shadowOf(map).clickMenuItem(Menu.FIRST);
        Fleet.click(Fleet.dialog(), 1);
        Fleet.await(() -> EXPIRED.equals(Fleet.toast()));

        // Port 1 refuses connections. This no-network toast comes from the failed request, not
        // from the network check, and the loading dialog must close.
        Settings.serverURL = "http://127.0.0.1:1/";
        shadowOf(map).clickMenuItem(Menu.FIRST);
        Fleet.click(Fleet.dialog(), 1);
        Dialog loading = Fleet.dialog();
        Fleet.await(() -> Fleet.text(R.string.MsgNoNetwork).equals(Fleet.toast()));
        assertFalse(loading.isShowing());

        Settings.company = null;
        shadowOf(map).clickMenuItem(Menu.FIRST);
        // With no company list, the menu item gives a toast instead of a dialog.
        assertEquals(Fleet.text(R.string.MsgCompanyList), Fleet.toast());
    }

    @Test
    public void trackingMenuStopsAndRestartsThePoller() {
        Map map = Fleet.openMap("mario", "rossi1");
        Menu menu = shadowOf(map).getOptionsMenu();
        // The menu title and icon are refreshed only through onPrepareOptionsMenu, so the test
        // calls it before each check.
        map.onPrepareOptionsMenu(menu);
        assertEquals(Fleet.text(R.string.TrackingDisable), menu.findItem(Menu.FIRST + 1).getTitle().toString());
        // While tracking runs, the item offers to disable it and shows the tracking_off icon.
        assertEquals(R.drawable.tracking_off, shadowOf(menu.findItem(Menu.FIRST + 1).getIcon()).getCreatedFromResId());

        UpdatePosition first = Map.upd;
        shadowOf(map).clickMenuItem(Menu.FIRST + 1);
        // Disabling stops the current poller object itself.
        assertFalse(first.checkTracking());
        assertEquals(Fleet.text(R.string.MsgTrackingDisabled), Fleet.toast());
        map.onPrepareOptionsMenu(menu);
        assertEquals(Fleet.text(R.string.TrackingEnable), menu.findItem(Menu.FIRST + 1).getTitle().toString());
        assertEquals(R.drawable.tracking_on, shadowOf(menu.findItem(Menu.FIRST + 1).getIcon()).getCreatedFromResId());

        // The list from openMap is still open. Checking vehicle 2 gives the new poller something
        // to fetch.
        check(Fleet.dialog(), 2).dismiss();
        shadowOf(map).clickMenuItem(Menu.FIRST + 1);
        assertEquals(Fleet.text(R.string.MsgTrackingEnabled), Fleet.toast());
        // Enabling starts a new UpdatePosition instead of restarting the old one, and its first
        // poll centres on vehicle 2 alone.
        assertNotSame(first, Map.upd);
        assertTrue(Map.upd.checkTracking());
        Fleet.await(() -> vehicle(2).getPosition() != null);
        assertCentre(44405650, 8946256);

        // the bike alone has no fix yet: the next poll leaves the map where it is
        vehicle(2).setChecked(false);
        vehicle(3).setChecked(true);
        // Toggling twice starts a new poller for the bike alone. Its poll redraws the map but does
        // not move the centre.
        redrawn(() -> {
            shadowOf(map).clickMenuItem(Menu.FIRST + 1);
            shadowOf(map).clickMenuItem(Menu.FIRST + 1);
        });
        assertCentre(44405650, 8946256);
    }

    @Test
    public void autoZoomMenuRefitsOnlyWhileOn() {
        Map map = Fleet.openMap("mario", "rossi1");
        shadowOf(map).clickMenuItem(Menu.FIRST + 2);
        assertEquals(Fleet.text(R.string.MsgZoomDisabled), Fleet.toast());
        check(Fleet.dialog(), 0).dismiss();
        map.findViewById(R.id.reload).performClick();
        Fleet.await(() -> vehicle(0).getPosition() != null);
        // With auto zoom off, the fetch does not move the map, which stays at its starting centre
        // of 0,0.
        assertCentre(0, 0);

        shadowOf(map).clickMenuItem(Menu.FIRST + 2);
        assertEquals(Fleet.text(R.string.MsgZoomEnabled), Fleet.toast());
        map.findViewById(R.id.reload).performClick();
        Fleet.await(() -> Map.map.getMapCenter().getLatitudeE6() != 0);
        // With auto zoom back on, the same reload centres on vehicle 0's position.
        assertCentre(45464203, 9189982);
    }

    @Test
    public void reservedAreaAndToolsOpenTheirPages() {
        Map map = Fleet.openMap("mario", "rossi1");
        shadowOf(map).clickMenuItem(Menu.FIRST + 3);
        Intent area = shadowOf(map).getNextStartedActivity();
        assertEquals(Webview.class.getName(), area.getComponent().getClassName());
        // The reserved area item opens Webview with the page name as its cmd extra.
        assertEquals("area_riservata", area.getStringExtra("cmd"));
        shadowOf(map).clickMenuItem(Menu.FIRST + 4);
        assertEquals("gestione", shadowOf(map).getNextStartedActivity().getStringExtra("cmd"));
    }

    @Test
    public void exitAsksAndDestroyClearsTheSession() {
        Intent next = Fleet.login(Robolectric.buildActivity(beldavex.activity.Login.class).setup().get(), "mario", "rossi1");
        // The controller is kept so the test can destroy the activity itself later.
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class, next).setup();
        Map map = controller.get();
        shadowOf(map).clickMenuItem(Menu.FIRST + 5);
        AlertDialog exit = (AlertDialog) Fleet.dialog();
        // The negative button leaves Map open; only the positive button finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(map.isFinishing());
        shadowOf(map).clickMenuItem(Menu.FIRST + 5);
        ((AlertDialog) Fleet.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(map.isFinishing());

        // Destroying Map clears the session and company fields and the vehicle list in Settings.
        // It also stops the poller and removes every location listener.
        controller.destroy();
        assertEquals(0, Settings.userID);
        assertEquals(0, Settings.sessionID);
        assertEquals(0, Settings.companyID);
        assertNull(Settings.vehicles_list);
        assertNull(Settings.company);
        assertFalse(Map.upd.checkTracking());
        assertTrue(shadowOf((LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void managePopupOpensPagesAndSwitchesTracking() {
        Map map = Fleet.openMap("mario", "rossi1");
        // The tools popup is built directly on the map, without the menu.
        ManagePopup tools = new ManagePopup(map, map);
        tools.show();
        Fleet.click(tools, 0);
        // Row 0 opens Webview with the Schedule string as the page name.
        assertEquals(Fleet.text(R.string.Schedule), shadowOf(map).getNextStartedActivity().getStringExtra("cmd"));
        tools.show();
        // Row 4 stops tracking, the same as the tracking menu item.
        Fleet.click(tools, 4);
        assertFalse(Map.upd.checkTracking());
        assertEquals(Fleet.text(R.string.MsgTrackingDisabled), Fleet.toast());
    }
}
