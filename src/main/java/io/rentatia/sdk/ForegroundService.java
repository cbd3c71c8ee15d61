/*
 * Keeps a foreground service running that copies device state into public statics and default
 * shared preferences, and holds one socket to the server named by a string resource while the
 * stored agreement flag is true. onCreate seeds the screen, activity and network values, then
 * registers a receiver for battery, connectivity and screen broadcasts; each broadcast rewrites
 * the matching field or preference. Agreement changes reach the service through the preference
 * listener and open or close the connection. onStartCommand also tries to connect, unless the
 * intent is a "stop" request and the should-not-start flag is stored. The connection thread
 * reports its state through setConnected, which writes both a static on Rayobyte and a preference.
 */
package io.rentatia.sdk;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Runs in the foreground while the host app uses the SDK. It stores the agreement, keeps the
 * battery, network, screen and activity flags that Rayobyte reads current, and holds the
 * connection to the SDK's server while the agreement is stored.
 */
public class ForegroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The channel id ties the ongoing notification to the low-importance channel created in
     * onCreate; the notification id is the one passed to startForeground.
     */
    private static final String CHANNEL_ID = "rayobyte";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Public statics: nothing in onDestroy resets them, so they keep their last values after the
     * service is destroyed, and batteryStatus stays UNKNOWN until the first battery broadcast
     * arrives.
     */
    public static int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public static boolean activityRunning = false;
    public static boolean screenOn = false;
    // The Rayobyte that started the service; it stores the agreement.
    static Rayobyte rayobyte;

    /**
     * connection is the last thread started by connect; its isAlive check keeps a second
     * connection from starting while one runs.
     */
    private SharedPreferences preferences;
    private Thread connection;
    /**
     * Written by the connection thread and read by disconnect on another thread, hence volatile;
     * it is null before the socket opens and again once the thread ends.
     */
    private volatile Socket socket;

    /**
     * Both calls go to the static rayobyte, so the service must have been started by a Rayobyte;
     * while that field is null they throw NullPointerException.
     */
    public static void acceptToS() {
        rayobyte.acceptAgreement();
    }

    public static void declineToS() {
        rayobyte.declineAgreement();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Multiplying instead of dividing avoids integer rounding: level 26 of 100 gives
                // 2600 > 2500 and is true, while level 25 gives 2500, which is not more, so it is
                // false.
                Rayobyte.IsBatteryMoreThan25 = level * 100 > 25 * scale;
                // The stored flag is true when the battery is charging at any level, or above 25 %
                // while discharging.
                preferences.edit().putBoolean("proxy_preferences_battery_charging",
                        batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || Rayobyte.IsBatteryMoreThan25).apply();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNetwork();
            } else {
                // Only the two screen actions remain in the filter, so any action other than
                // SCREEN_ON here means the screen went off.
                screenOn = Intent.ACTION_SCREEN_ON.equals(action);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName("Rayobyte").build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("Rayobyte service is running")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        // Screen broadcasts only report changes, so the current state is read once at start.
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        activityRunning = preferences.getBoolean("proxy_preferences_activity_is_running", false);
        updateNetwork();

        // Registered last because onReceive writes to preferences, which is set above; the sticky
        // battery broadcast is delivered as soon as the receiver registers.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rayobyte.stopService stores the flag before it sends "stop".
        if (intent != null && "stop".equals(intent.getAction())
                && preferences.getBoolean("proxy_preferences_should_not_start", false)) {
            // A "stop" intent without the stored flag is not handled here; it falls through to
            // connect and the service keeps running.
            disconnect();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // connect does nothing without the agreement or while a connection thread is alive, so
        // repeated start commands open at most one socket.
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Closing the socket ends the blocking read, so the connection thread finishes and reports
        // that it is disconnected.
        unregisterReceiver(receiver);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys are acted on; other preference writes, including the ones this
        // service makes, are ignored.
        if ("proxy_preferences_activity_is_running".equals(key)) {
            activityRunning = sharedPreferences.getBoolean(key, false);
        } else if ("proxy_preferences_agreement_status".equals(key)) {
            if (sharedPreferences.getBoolean(key, false)) {
                connect();
            } else {
                disconnect();
            }
        }
    }

    private void updateNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo (no active network), a network that is not connected, or a metered
        // one all store false.
        boolean unmetered = networkInfo != null && networkInfo.isConnected() && !connectivityManager.isActiveNetworkMetered();
        preferences.edit().putBoolean("proxy_preferences_network_unmetered", unmetered).apply();
    }

    /**
     * While the agreement is stored, connects to the server on a background thread, sends the app
     * id and holds the connection until the server closes it or disconnect is called.
     */
    private void connect() {
        // Returns early when the agreement is not stored or when an earlier connection thread is
        // still running.
        if (!preferences.getBoolean("proxy_preferences_agreement_status", false)
                || (connection != null && connection.isAlive())) {
            return;
        }
        String address = getString(R.string.rb_server_address);
        // Splitting at the last colon gives the host and a decimal port after it; without a colon,
        // or with a non-numeric port, these lines throw before any thread starts.
        final String host = address.substring(0, address.lastIndexOf(':'));
        final int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        connection = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = new Socket(host, port)) {
                    // Published so that disconnect, on another thread, can close it and end the
                    // blocking read below.
                    socket = s;
                    OutputStream out = s.getOutputStream();
                    // The app id followed by a newline is the first and only thing sent; the test
                    // server reads it back as one line.
                    out.write((Rayobyte.mAppId + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // Connected is reported only after the id has been written and flushed.
                    setConnected(true);
                    while (s.getInputStream().read() != -1) {
                        // The server sends nothing the SDK reads; this only waits for the close.
                    }
                } catch (IOException e) {
                    // Refused, reset or closed by disconnect: reported as not connected below.
                } finally {
                    // The finally block also runs when the Socket constructor throws, so a refused
                    // connection is stored as not connected.
                    socket = null;
                    setConnected(false);
                }
            }
        });
        connection.start();
    }

    private void disconnect() {
        // Copied to a local because the connection thread may set the field to null between the
        // check and the close.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Called from the connection thread; apply writes the preference asynchronously, while the
     * static changes at once.
     */
    private void setConnected(boolean connected) {
        Rayobyte.getConnection = connected;
        preferences.edit().putBoolean("proxy_preferences_service_is_connected_to_server", connected).apply();
    }
}
