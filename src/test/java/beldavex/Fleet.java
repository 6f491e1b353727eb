package beldavex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import beldavex.activity.Login;
import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.utility.Settings;

import fleetserver.FleetServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/* Shared setup: the fleet server stand-in, a clean session, and the waits for its replies. */
public class Fleet {
    static FleetServer server;

    public static void start() throws IOException {
        if (server == null) server = new FleetServer(0, new File("stubs/server/fleet.txt"));
        Settings.serverURL = Settings.mapsURL = "http://127.0.0.1:" + server.getPort() + "/";
        Settings.vehicles_list = null;
        Settings.company = null;
        Settings.userID = Settings.sessionID = Settings.companyID = 0;
        Map.currentPosition = null;
        Map.follow = true;
        Map.sel_desel_all = false;
    }

    /* runs the main looper until done, while the request threads answer */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /* types the credentials and presses login; returns the intent that Login then starts, or null */
    public static Intent login(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || shadowOf(Looper.getMainLooper()).isIdle() && org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        return next[0];
    }

    /* logs in through Login and opens the Map that it starts */
    public static Map openMap(String user, String password) {
        Intent next = login(Robolectric.buildActivity(Login.class).setup().get(), user, password);
        Map map = Robolectric.buildActivity(Map.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }
}
