/*
 * Stand-in for the device that runs the app: starts the fleet server stand-in on 127.0.0.1, points
 * Settings.serverURL and mapsURL at it, opens the manifest's launcher activity in Robolectric,
 * types -Duser and -Dpassword, presses login and prints what each screen then shows.
 * Run: mvn -B -q test -Dtest=Start -Duser=anna -Dpassword=verdi2
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.utility.Settings;
import beldavex.utility.Vehicle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import fleetserver.FleetServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    int toastsShown;

    @Test
    public void run() throws Exception {
        FleetServer server = new FleetServer(0, new File("stubs/server/fleet.txt"));
        Settings.serverURL = Settings.mapsURL = "http://127.0.0.1:" + server.getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.login).performClick();
        settle();
        show(login);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next != null) {
            Map map = Robolectric.buildActivity(Map.class, next).setup().visible().get();
            settle();
            show(map);
            System.out.println("  map centre " + text(Map.map.getMapCenter()) + ", zoom " + Map.map.getZoomLevel());
            for (Overlay overlay : Map.map.getOverlays()) {
                String line = "  overlay " + overlay.getClass().getSimpleName();
                try {
                    Field field = overlay.getClass().getDeclaredField("vehicle");
                    field.setAccessible(true);
                    Vehicle vehicle = (Vehicle) field.get(overlay);
                    line += ": " + vehicle.getName() + " at " + text(vehicle.getPosition());
                } catch (NoSuchFieldException own) {
                    line += ": own position " + text(Map.currentPosition);
                }
                System.out.println(line);
            }
            Map.upd.stopTracking();
        }
        server.stop();
    }

    /* lets the requests answer and the main looper run them */
    static void settle() throws InterruptedException {
        // Each of the 100 rounds idles the main looper and then sleeps 20 ms, so a screen is
        // printed after at least two seconds; a reply that reaches the main looper later than that
        // is missing from what is printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void show(Activity screen) {
        System.out.println(screen.getClass().getSimpleName() + ":");
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(R.id.title);
            System.out.println("  dialog: " + (title != null ? title.getText() : ""));
            ListView list = dialog.findViewById(R.id.list);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                CheckBox box = row.findViewById(R.id.checkbox);
                TextView name = row.findViewById(R.id.name);
                System.out.println("    " + (box == null ? "" : box.isChecked() ? "[x] " : "[ ] ") + name.getText());
            }
        }
    }

    static String text(GeoPoint p) {
        return p == null ? "none" : p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6;
    }
}
