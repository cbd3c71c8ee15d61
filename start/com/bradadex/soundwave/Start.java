/*
 * Runs the app under Robolectric, both as a test that can be started alone and as a helper that
 * the other tests create. launch and advance step the main looper in 100 ms slices, and after each
 * slice follow starts queued activities and services, closes a finishing front activity and grants
 * the newest permission request once. front and service hold the controllers of the activity in
 * front and of the single ForegroundService, and tests reach the app through them. The microphone,
 * battery and network are set through Robolectric shadows: a looping sample source, a sticky
 * battery broadcast and a connected Wi-Fi network info.
 */
package com.bradadex.soundwave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import io.rentatia.sdk.ForegroundService;

/**
 * The app's start under Robolectric, its host here. It does the Android system's part and no
 * more: starts the manifest's launcher activity, runs the main looper, starts each activity and
 * service that the app asks for, grants RECORD_AUDIO as a user would in the system's dialog, and
 * prints what the screen shows. The device: a microphone hearing a 440 Hz tone, the battery at
 * 80 %, Wi-Fi connected.
 *
 * Run: mvn -q test -Dtest=Start [-Dtaps=accept,switch,decline]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    final Context context = RuntimeEnvironment.getApplication();
    ActivityController<? extends Activity> front;
    ServiceController<ForegroundService> service;
    /**
     * When false, permission requests are left for the test to answer.
     */
    boolean grantMicrophone = true;
    ShadowAudioRecord.AudioRecordSource microphone = microphone(tone());
    /**
     * The last request already granted, so each request is answered only once.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Incremented for each delivered start so every startCommand gets a new id.
     */
    private int startId;

    @Test
    public void start() {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        wifi();
        launch();
        print();
        // An unset property splits into one empty string, which is skipped; "switch" taps the main
        // screen's switch, "accept" the dialog's accept button, and any other name its decline
        // button.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap);
            View target = tap.equals("switch")
                    ? front.get().findViewById(R.id.rayobytePermissionSwitch)
                    : ShadowDialog.getLatestDialog().findViewById(tap.equals("accept")
                    ? R.id.license_popup2_accept : R.id.license_popup2_decline);
            target.performClick();
            // Three seconds covers the status check that runs two seconds after a change.
            advance(3000);
            print();
        }
        close();
    }

    /** Starts the launcher activity from the launcher intent and runs past the splash. */
    void launch() {
        // Set before launch so the recording started by the app reads from it.
        ShadowAudioRecord.setSource(microphone);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open(launcher);
        // 5500 ms runs past the splash's delay of about five seconds.
        advance(5500);
    }

    /** Lets the app's clock run for the given time, doing the system's part as it goes. */
    void advance(long millis) {
        // Steps are 100 ms, so a time that is not a multiple of 100 rounds up: 150 gives two
        // steps, 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            try {
                // The short real sleep lets background threads, such as the connection and
                // recording threads, make progress between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts what the app asked for and answers the permission dialog. */
    void follow() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) { // else the system's permission dialog, answered below
                open(intent);
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // One controller is kept: it is created from the first intent, and every later intent
            // goes to the same service through startCommand.
            if (service == null) {
                service = Robolectric.buildService(ForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that stopped itself is destroyed and dropped, so the next start intent
            // creates a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        if (front != null && front.get().isFinishing()) {
            close();
        }
        ShadowActivity.PermissionsRequest request = front == null ? null : shadowOf(front.get()).getLastRequestedPermission();
        // Only the newest request is granted, and only once; the grant is stored before the result
        // is delivered, as the system would do.
        if (grantMicrophone && request != null && request != answered) {
            answered = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            front.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Follows the system's order: pause the old activity, create and resume the new one, then stop
     * the old one and destroy it if it is finishing.
     */
    private void open(Intent intent) {
        try {
            // The intent must name a component whose class is on the classpath and is an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = front;
            if (previous != null && !previous.get().isDestroyed()) {
                previous.pause();
            }
            front = Robolectric.buildActivity(type, intent).setup();
            if (previous != null && !previous.get().isDestroyed()) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the app: the activity in front stops and is destroyed. */
    void close() {
        // Skips an activity that is already destroyed, for example one closed earlier by follow.
        if (front != null && !front.get().isDestroyed()) {
            front.pause().stop().destroy();
        }
    }

    /** A microphone that hears the given samples again and again, at 44100 samples a second. */
    static ShadowAudioRecord.AudioRecordSource microphone(short[] samples) {
        // next keeps counting across reads, so the samples continue where the last buffer ended;
        // the sleep paces reads at 44100 a second, so 1024 samples sleep 1024000 / 44100, which is
        // 23 ms.
        return new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = samples[next++ % samples.length];
                }
                try {
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                return sizeInShorts;
            }
        };
    }

    private static short[] tone() {
        // 44100 / 440 is 100 in integer division, so the buffer holds 1000 samples; an amplitude
        // of 12000 stays within the short range.
        short[] samples = new short[44100 / 440 * 10];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        return samples;
    }

    void battery(int level, int status) {
        // Sent sticky so a receiver that registers later still receives the last battery state.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    void wifi() {
        // Sets a connected Wi-Fi network as active, then broadcasts the change so that registered
        // receivers recompute.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void print() {
        // Needs an activity in front, so launch must run first.
        Activity activity = front.get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        if (activity instanceof MainActivity) {
            System.out.println("  top banner: " + shown(activity.findViewById(R.id.adViewMainTop))
                    + ", bottom banner: " + shown(activity.findViewById(R.id.adViewMainBottom))
                    + ", switch: " + ((TextView) activity.findViewById(R.id.rayobytePermissionSwitch)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            texts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog:" + texts);
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "gone";
    }

    /**
     * Walks the views depth first, collecting each visible, non-empty text.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
