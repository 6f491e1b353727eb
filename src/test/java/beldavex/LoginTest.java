/*
 * Robolectric checks the Login screen against the local fleet server through Fleet.login. It
 * covers a successful login that fills Settings and starts Map, a login the server refuses, a
 * login with no network, and the remembered-credentials file. Each case checks the Settings fields
 * the handlers set and the next started activity or toast.
 */
package beldavex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import beldavex.activity.Login;
import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.utility.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        // Clears the session fields, so a refused login can be shown to leave userID at 0.
        Fleet.start();
    }

    static Login start() {
        // setup runs create, start and resume, so onCreate has already read any saved credentials.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    @Test
    public void goodCredentialsReachMapWithTheCompanysVehicles() {
        Intent next = Fleet.login(start(), "mario", "rossi1");
        assertEquals(Map.class.getName(), next.getComponent().getClassName());
        // These values come from mario's records in the server file. The company ID is the first
        // listed company's, and the fourth vehicle has an empty plate field.
        assertEquals(7, Settings.userID);
        assertTrue(Settings.sessionID > 0);
        assertEquals(3, Settings.company.length);
        assertEquals("Scuolabus Sud", Settings.company[1].getName());
        assertEquals(10, Settings.companyID);
        assertNotNull(Settings.locale);
        assertEquals(4, Settings.vehicles_list.length);
        assertEquals("Truck 1", Settings.vehicles_list[0].getName());
        assertEquals("3331234567", Settings.vehicles_list[0].getPhone());
        assertEquals(2, Settings.vehicles_list[0].getIcon());
        assertEquals("", Settings.vehicles_list[3].getTarga());

        // a list that can't be read opens the map without vehicles
        next = Fleet.login(start(), "piero", "bianchi3");
        // The map still opens after an unreadable vehicle list, because Login only checks the
        // reply's first record before handing it to Map.
        assertEquals(Map.class.getName(), next.getComponent().getClassName());
        assertEquals(0, Settings.vehicles_list.length);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        // A null intent means the failure toast ended the wait. userID stays 0 because the handler
        // returns before parsing when the reply starts with "0".
        assertNull(Fleet.login(start(), "mario", "wrong"));
        assertEquals("Wrong user name or password", Fleet.toast());
        assertEquals(0, Settings.userID);
    }

    @Test
    public void offlineLoginToastsNoNetwork() {
        Fleet.offline();
        assertNull(Fleet.login(start(), "mario", "rossi1"));
        // This toast comes from the network check before any request is sent.
        assertEquals(Fleet.text(R.string.MsgNoNetwork), Fleet.toast());
    }

    @Test
    public void rememberedCredentialsFillTheFieldsAtTheNextStart() {
        Login login = start();
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        Fleet.login(login, "anna", "verdi2");

        // A new Login reads the file that the successful login wrote, and ticks the box again.
        Login again = start();
        assertEquals("anna", ((EditText) again.findViewById(R.id.user)).getText().toString());
        assertEquals("verdi2", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.remember)).isChecked());

        // unticked, the next login forgets them
        ((CheckBox) again.findViewById(R.id.remember)).setChecked(false);
        Fleet.login(again, "anna", "verdi2");
        // The unticked login deleted the file, so a third Login starts with empty fields.
        assertEquals("", ((EditText) start().findViewById(R.id.user)).getText().toString());
    }
}
