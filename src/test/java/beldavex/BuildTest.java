/*
 * Robolectric checks that the map controls, the credential file and the web page work without
 * logging in. Each test sets the Settings fields it needs directly instead of going through Login.
 * The map test toggles the satellite and traffic buttons twice and checks both the map state and
 * the icon. The credentials test round-trips text through Remember's encrypt, write and read. The
 * web page test reads back the URL the WebView was asked to load.
 */
package beldavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.activity.Webview;
import beldavex.utility.Remember;
import beldavex.utility.Settings;
import beldavex.utility.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Before
    public void setUp() throws Exception {
        // Resets the shared statics in Settings and Map so that earlier tests leave no vehicles,
        // session or poller behind.
        Fleet.start();
    }

    @Test
    public void mapOpensAndSwitchesSatelliteAndTraffic() {
        // The vehicle list is set before the activity is built because Map reads it while it is
        // being created.
        Settings.vehicles_list = new Vehicle[] {
            new Vehicle(1, "V", "Truck 1", "AB123CD", "Iveco", "verde", "0", 2, "0"),
            new Vehicle(2, "V", "Car 2", "EF456GH", "Panda", "rosso", "0", 1, "0")};
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        ImageButton sat = map.findViewById(R.id.sat);
        // The button starts on the satellite icon, shows the maps icon while satellite view is on,
        // and returns to the satellite icon after the second press.
        assertEquals(R.drawable.sat, shadowOf(sat.getDrawable()).getCreatedFromResId());

        sat.performClick();
        assertTrue(Map.map.isSatellite());
        assertEquals(R.drawable.maps, shadowOf(sat.getDrawable()).getCreatedFromResId());
        sat.performClick();
        assertFalse(Map.map.isSatellite());
        assertEquals(R.drawable.sat, shadowOf(sat.getDrawable()).getCreatedFromResId());

        map.findViewById(R.id.sem).performClick();
        assertTrue(Map.map.isTraffic());
        map.findViewById(R.id.sem).performClick();
        assertFalse(Map.map.isTraffic());
    }

    @Test
    public void rememberKeepsCredentialsThroughRsa() {
        Remember remember = new Remember(RuntimeEnvironment.getApplication());
        // Passes only on a fresh run with no credential file, because the test deletes its file at
        // the end.
        assertFalse(remember.checkFile());
        // The text contains a non-ASCII letter and the | separator, to check that the bytes
        // survive encryption unchanged.
        String longPassword = "a password longer than one RSA block, with é and |";
        remember.encrypt("mario", longPassword);
        remember.write();
        assertTrue(remember.checkFile());
        // A new Remember instance is used so the value comes from the file, not from the writer's
        // memory.
        assertEquals("mario|" + longPassword, new Remember(RuntimeEnvironment.getApplication()).read());
        remember.delete();
        assertFalse(remember.checkFile());
    }

    @Test
    public void webviewLoadsThePageOfItsCmd() {
        Settings.userID = 7;
        Settings.sessionID = 99;
        Settings.companyID = 10;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webview.class).putExtra("cmd", "gestione");
        Webview page = Robolectric.buildActivity(Webview.class, intent).setup().get();
        // The WebView is the only child of the content frame, because Webview passes it straight
        // to setContentView.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Settings.serverURL + "gestione.cfm?IDutente=7&IDsessione=99&IDazienda=10", shadowOf(web).getLastLoadedUrl());
    }
}
