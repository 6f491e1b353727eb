/*
 * Test helpers shared by the Robolectric suites. start must run before each test: it points
 * Settings at one local FleetServer and clears the statics that Map and Settings keep between
 * tests. Requests run on their own threads, so await repeatedly idles the main looper, letting
 * their handlers run, until a condition holds. login, openMap, dialog, row and click then drive
 * the screens the way a user would.
 */
package beldavex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import beldavex.activity.Login;
import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.utility.Settings;

import fleetserver.FleetServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Shared setup: the fleet server stand-in, a clean session, and the waits for its replies. */
public class Fleet {
    static FleetServer server;

    public static void start() throws IOException {
        // Stops the previous test's position poller, so it cannot post replies into the next test.
        if (Map.upd != null) Map.upd.stopTracking();
        // The server is created once and kept in a static field. It listens on a free port and
        // answers from the fleet.txt file.
        if (server == null) server = new FleetServer(0, new File("stubs/server/fleet.txt"));
        // Both the data requests and the map requests go to the same local server.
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
        // Up to 500 rounds of 10 ms sleep give each wait about five seconds before the test fails.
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
        // The wait ends on whichever comes first: Login starting the next activity on success, or
        // a toast on failure or no network.
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                || ShadowToast.getLatestToast() != null);
        return next[0];
    }

    /* logs in through Login and opens the Map that it starts */
    public static Map openMap(String user, String password) {
        Intent next = login(Robolectric.buildActivity(Login.class).setup().get(), user, password);
        Map map = Robolectric.buildActivity(Map.class, next).setup().get();
        // Runs whatever Map posted to the main looper while starting, such as opening the vehicle
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /* no mobile and no wi-fi connection */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network info for either mobile or wi-fi, the app's network check reports no
        // connection and the no-network toast appears without any request.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /* row i of a dialog's list, as the list shows it */
    public static View row(Dialog dialog, int i) {
        ListView list = dialog.findViewById(R.id.list);
        // Asks the adapter for a new view (no convertView) instead of taking a shown child, so it
        // works even before the list has been laid out.
        return list.getAdapter().getView(i, null, list);
    }

    public static void click(Dialog dialog, int i) {
        ListView list = dialog.findViewById(R.id.list);
        // Uses the row position as both position and id, the same way click listeners receive
        // them.
        list.performItemClick(row(dialog, i), i, i);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void tap(View view, float x, float y) {
        // A down followed by an up at the same point with no delay, which the map treats as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /* a canvas that keeps what is drawn on it */
    public static class Recorder extends Canvas {
        /**
         * Text and bitmap positions are recorded in drawing order; other drawing calls go to the
         * plain Canvas.
         */
        public final List<String> texts = new ArrayList<>();
        public final List<PointF> textAt = new ArrayList<>(), bitmapAt = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textAt.add(new PointF(x, y));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmapAt.add(new PointF(left, top));
        }
    }
}
