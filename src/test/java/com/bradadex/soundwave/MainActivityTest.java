/*
 * Robolectric tests of the app's screens, each driven through a fresh Start that plays the
 * system's part: splash timing, the waveform drawn from a fake microphone, the microphone
 * permission flow, banner visibility from the stored flags, the switch, and the connection to a
 * local server socket. After each test, close stops and destroys the activity in front, which also
 * ends the recording thread. Tests write the agreement flags straight into the default preferences
 * that the app and ForegroundService read, and look at the results through views, dialogs, toasts
 * and the RayobyteLog log tag.
 */
package com.bradadex.soundwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same default preferences file that ForegroundService reads and writes, so flags stored
     * here are visible to the app under test.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Start start = new Start();
    /**
     * Set by the microphone source on the recording thread and read on the test thread, hence
     * volatile; it stays null until the first read.
     */
    private volatile Thread reader;

    /**
     * commit writes synchronously, so the flags are stored before the next activity starts and
     * reads them.
     */
    private void agreed(boolean status, boolean enabled, boolean active) {
        sp.edit().putBoolean("proxy_preferences_agreement_status", status)
                .putBoolean("proxy_preferences_enabled", enabled)
                .putBoolean("proxy_preferences_earn_device_active", active).commit();
    }

    /**
     * Gives the two banner visibilities and the switch text, for example "8 8 OFF" when both
     * banners are GONE (8) and "0 0 ON" when both are VISIBLE (0).
     */
    private String screen(Activity activity) {
        return activity.findViewById(R.id.adViewMainTop).getVisibility() + " "
                + activity.findViewById(R.id.adViewMainBottom).getVisibility() + " "
                + ((TextView) activity.findViewById(R.id.rayobytePermissionSwitch)).getText();
    }

    @After
    public void close() {
        start.close();
    }

    /** A microphone that hears 0, 16384, -16384, 8192 from the start of every buffer. */
    private void microphone() {
        // Each call records the reading thread, fills the buffer with the four values repeated
        // from its start, and sleeps 10 ms so reads are paced; an interrupt makes the read return
        // 0 samples.
        start.microphone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reader = Thread.currentThread();
                short[] known = {0, 16384, -16384, 8192};
                for (int i = 0; i < size; i++) {
                    data[offset + i] = known[i % 4];
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        };
    }

    @Test
    public void splashOpensMainActivityAfterFiveSecondsOnBothBranches() {
        // Runs once with earn-device-active false and once with it true: at 4900 ms the splash is
        // still open and at 5100 ms it has finished and started MainActivity, so the delay lies
        // between the two.
        for (boolean all : new boolean[]{false, true}) {
            agreed(true, true, all);
            Splash splash = Robolectric.buildActivity(Splash.class, RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.bradadex.soundwave")).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertFalse(splash.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(splash.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void recordingDrawsTheMicrophoneSamplesUntilStop() throws Exception {
        microphone();
        start.launch();
        // Waits up to 500 × 10 ms, which is 5 s, for the recording thread's first read.
        for (int i = 0; reader == null && i < 500; i++) {
            Thread.sleep(10);
        }
        // Gives the recording thread time to hand at least one filled buffer to the view before
        // drawing.
        Thread.sleep(100);
        WaveformView view = start.front.get().findViewById(R.id.waveformView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // draw runs onDraw synchronously against the bitmap canvas, so the path can be read at
        // once without waiting for postInvalidate.
        view.draw(canvas);
        ShadowPath path = shadowOf(shadowOf(canvas).getDrawnPath(0));
        List<ShadowPath.Point> points = path.getPoints();
        float middle = view.getHeight() / 2f;
        // With y = middle − sample × middle / 32768: 0 gives middle, 16384 gives middle / 2,
        // −16384 gives 1.5 × middle, and 8192 gives 0.75 × middle.
        assertEquals(middle, points.get(0).getY(), 0.01);
        assertEquals(middle / 2, points.get(1).getY(), 0.01);
        assertEquals(middle * 1.5, points.get(2).getY(), 0.01);
        assertEquals(middle * 0.75, points.get(3).getY(), 0.01);
        // The last point lies at (n − 1) × width / (n − 1), which is the full width.
        assertEquals(view.getWidth(), points.get(points.size() - 1).getX(), 0.01);

        // Stopping the activity must end the recording thread within 2 s.
        start.front.pause().stop();
        reader.join(2000);
        assertFalse(reader.isAlive());

        // Cleared so the wait below sees the reader of the recording that restarts after resume.
        reader = null;
        start.front.restart().resume();
        for (int i = 0; reader == null && i < 500; i++) {
            Thread.sleep(10);
        }
        assertTrue(reader.isAlive());
    }

    @Test
    public void microphonePermissionAsksWithRationaleUntilGranted() {
        // With grantMicrophone false, Start leaves the request unanswered and the test answers it
        // itself.
        microphone();
        start.grantMicrophone = false;
        start.launch();
        MainActivity activity = (MainActivity) start.front.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // A denial while the rationale should be shown brings up the explanation dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Microphone Permissions Required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(((android.widget.ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button asks again; advancing lets the main looper run, and nothing records
        // because the permission is still missing.
        start.advance(100);
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, reader);

        request = shadowOf(activity).getLastRequestedPermission();
        // Without a rationale, a second denial does not start another request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(request == shadowOf(activity).getLastRequestedPermission());

        // Start grants the latest unanswered request on its next follow, and recording begins.
        start.grantMicrophone = true;
        start.advance(500);
        assertTrue(reader.isAlive());
    }

    @Test
    public void bannersShowUnlessAllThreeFlagsAreStored() {
        agreed(true, true, true);
        // With all three flags stored, both banners are hidden and the switch reads OFF; with
        // enabled false, both show and it reads ON.
        assertEquals(View.GONE + " " + View.GONE + " OFF", screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
        agreed(true, false, true);
        assertEquals(View.VISIBLE + " " + View.VISIBLE + " ON", screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void switchRevokesOnOffAndAsksOnOn() {
        // Tapping the switch while agreed revokes the agreement, stores the revoke-confirm flag,
        // shows the toast and turns the text to ON.
        agreed(true, true, true);
        start.launch();
        View button = start.front.get().findViewById(R.id.rayobytePermissionSwitch);
        button.performClick();
        assertEquals("ON", ((TextView) button).getText().toString());
        assertEquals("Serving ads now", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.getBoolean("proxy_preferences_agreement_status", true));
        assertTrue(sp.getBoolean("proxy_preferences_revoke_confirm", false));

        // Counted before the second tap, which asks again and shows exactly one new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        button.performClick();
        assertEquals("OFF", ((TextView) button).getText().toString());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptConnectsToTheServerAndHidesTheBanners() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.rb_server_address);
        // Listens on the port from the same resource the service connects to; accept gives up
        // after 5 s.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(address.substring(address.indexOf(':') + 1)))) {
            server.setSoTimeout(5000);
            // Level 80 of 100 makes the battery flag true by the over-25 rule, and wifi stores an
            // unmetered network, so only the server condition remains.
            start.battery(80, 0);
            start.wifi();
            start.launch();
            assertEquals(View.VISIBLE + " " + View.VISIBLE + " ON", screen(start.front.get()));
            // Accepting stores the agreement, and the preference listener in ForegroundService
            // opens the connection.
            ShadowDialog.getLatestDialog().findViewById(io.rentatia.sdk.R.id.license_popup2_accept).performClick();
            try (Socket app = server.accept()) {
                // The first line from the service is the app id.
                assertEquals("soundwave-app", new Scanner(app.getInputStream()).nextLine());
                // 2500 ms is long enough for the status check that runs two seconds after a
                // change.
                start.advance(2500);
                assertEquals(View.GONE + " " + View.GONE + " OFF", screen(start.front.get()));
                assertTrue(ShadowLog.getLogsForTag("RayobyteLog").stream().anyMatch(l -> l.msg.equals("Connect Successfully")));

                // Switching off revokes the agreement; the service closes its socket, so the
                // server reads end of stream within 5 s.
                start.front.get().findViewById(R.id.rayobytePermissionSwitch).performClick();
                app.setSoTimeout(5000);
                assertEquals(-1, app.getInputStream().read());
            }
        }
    }

    @Test
    public void withTheServerDownTheErrorFallsBackToTheFlags() {
        // No server is listening here, so the connection thread fails and the service stays not
        // connected.
        start.battery(80, 0);
        start.wifi();
        start.launch();
        ShadowDialog.getLatestDialog().findViewById(io.rentatia.sdk.R.id.license_popup2_accept).performClick();
        start.advance(2500);
        // The banners still hide because the three flags are stored, and the last log names only
        // the server failure, since battery and Wi-Fi pass.
        assertEquals(View.GONE + " " + View.GONE + " OFF", screen(start.front.get()));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RayobyteLog");
        assertEquals("Error : Server connection failure ", logs.get(logs.size() - 1).msg);
    }
}
