/*
 * Tests of the embedded SDK through MainActivity and the Rayobyte instance it holds,
 * RayobyteActivity and ForegroundService, each started through Start. They check the agreement
 * dialog and the flags that its buttons store, the status message written under the RayobyteLog
 * tag about two seconds after a change, the rule for when stopService really stops the service,
 * and that the service copies broadcasts and preference changes into its statics and preferences.
 */
package com.bradadex.soundwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import io.rentatia.sdk.ForegroundService;
import io.rentatia.sdk.Rayobyte;
import io.rentatia.sdk.RayobyteActivity;

/** The SDK as this app embeds it: MainActivity is its host activity. */
@RunWith(RobolectricTestRunner.class)
public class RayobyteTest {

    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final Start start = new Start();

    @After
    public void close() {
        start.close();
    }

    /**
     * Stores all three flags that count as an accepted agreement, synchronously.
     */
    private void agreed() {
        sp.edit().putBoolean("proxy_preferences_agreement_status", true)
                .putBoolean("proxy_preferences_enabled", true)
                .putBoolean("proxy_preferences_earn_device_active", true).commit();
    }

    private List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("RayobyteLog");
    }

    /**
     * Needs at least one RayobyteLog entry; with none, the index is −1 and get throws.
     */
    private String lastLog() {
        return logs().get(logs().size() - 1).msg;
    }

    /**
     * Valid only while MainActivity is the activity in front.
     */
    private Rayobyte rayobyte() {
        return ((MainActivity) start.front.get()).rayobyte;
    }

    @Test
    public void constructionStartsTheServiceShowsTheDialogAndChecksTheStatus() {
        start.launch();
        // Launching starts the service in the foreground and shows the agreement dialog, which
        // cannot be dismissed by cancelling.
        assertTrue(shadowOf(start.service.get()).getLastForegroundNotification() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // Two seconds after launch, with no agreement stored, the check logs the agreement
        // failure.
        start.advance(2000);
        assertEquals("Error : User agreement failure", lastLog());
    }

    @Test
    public void acceptStoresTheAgreementAndDeclineClearsIt() {
        start.launch();
        // Decline closes the dialog and stores earn-device-active as false.
        ShadowDialog.getLatestDialog().findViewById(io.rentatia.sdk.R.id.license_popup2_decline).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sp.getBoolean("proxy_preferences_earn_device_active", true));
        // Counted first, so get(count) is the first entry written after the decline.
        int count = logs().size();
        start.advance(2000);
        assertEquals("Error : User agreement failure", logs().get(count).msg);

        // The revoke-confirm flag is set before the dialog so that the test can check that
        // accepting clears it.
        sp.edit().putBoolean(Rayobyte.PREFERENCES_REVOKE_CONFIRM, true).commit();
        rayobyte().showAgreementDialog();
        ShadowDialog.getLatestDialog().findViewById(io.rentatia.sdk.R.id.license_popup2_accept).performClick();
        assertTrue(sp.getBoolean("proxy_preferences_agreement_status", false));
        assertTrue(sp.getBoolean("proxy_preferences_enabled", false));
        assertTrue(sp.getBoolean("proxy_preferences_earn_device_active", false));
        // The timestamp is stored in seconds and must lie within 5 s of now.
        assertEquals(System.currentTimeMillis() / 1000, sp.getLong("proxy_preferences_timestamp_of_last_tos", 0), 5);
        assertFalse(sp.getBoolean(Rayobyte.PREFERENCES_REVOKE_CONFIRM, true));

        // With the agreement stored, showAgreementDialog shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        rayobyte().showAgreementDialog();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void statusCheckNamesEachFailureTwoSecondsAfterAChange() {
        agreed();
        start.launch();
        start.advance(2000);
        // With the agreement stored but nothing else, the message lists each failed condition on
        // its own line, in the order server, Wi-Fi, battery.
        assertEquals("Error : Server connection failure \nWifi connection failure \nBattery charging or Battery > 25% failure ", lastLog());

        start.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        int count = logs().size();
        // No new entry at 1900 ms, but one by 2100 ms: the check runs two seconds after the
        // battery change, and the battery failure is gone.
        start.advance(1900);
        assertEquals(count, logs().size());
        start.advance(200);
        assertEquals("Error : Server connection failure \nWifi connection failure ", lastLog());

        // Storing the connected flag by hand clears the server failure without a server.
        sp.edit().putBoolean("proxy_preferences_service_is_connected_to_server", true).commit();
        start.advance(2100);
        assertEquals("Error : Wifi connection failure ", lastLog());

        start.wifi();
        start.advance(2100);
        // Once every condition passes, the check logs success.
        assertEquals("Connect Successfully", lastLog());
    }

    @Test
    public void revokeDeclinesChecksAndSkipsTheDialogAtTheNextStart() {
        agreed();
        start.launch();
        assertTrue(rayobyte().getUserAgreementStatus());
        // Revoke clears the status, stores revoke-confirm, and the next check reports the
        // agreement failure.
        rayobyte().revokeAgreement();
        assertFalse(rayobyte().getUserAgreementStatus());
        assertTrue(sp.getBoolean(Rayobyte.PREFERENCES_REVOKE_CONFIRM, false));
        start.advance(2100);
        assertEquals("Error : User agreement failure", lastLog());

        int shown = ShadowDialog.getShownDialogs().size();
        // A new MainActivity started while revoke-confirm is stored shows no agreement dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rayobyteActivityMarksItselfRunningByThePauseRule() {
        // After setup the activity marks itself running; without the agreement, pause clears the
        // flag, and with it stored, pause keeps it true.
        ActivityController<RayobyteActivity> activity = Robolectric.buildActivity(RayobyteActivity.class).setup();
        assertTrue(sp.getBoolean("proxy_preferences_activity_is_running", false));
        activity.pause();
        assertFalse(sp.getBoolean("proxy_preferences_activity_is_running", true));
        agreed();
        activity.resume().pause();
        assertTrue(sp.getBoolean("proxy_preferences_activity_is_running", false));
    }

    @Test
    public void stopServiceStopsTheServiceOnlyWhileTheActivityFinishes() {
        start.launch();
        RayobyteActivity activity = Robolectric.buildActivity(RayobyteActivity.class).setup().get();
        // Called while the activity is not finishing, it stores no flag, and follow delivers
        // nothing that stops the service.
        activity.rayobyte.stopService();
        start.follow();
        assertFalse(sp.contains("proxy_preferences_should_not_start"));

        ForegroundService service = start.service.get();
        activity.finish();
        // After finish, the flag is stored before "stop" is sent, so the service stops itself and
        // Start destroys and drops its controller.
        activity.rayobyte.stopService();
        start.follow();
        assertTrue(sp.getBoolean("proxy_preferences_should_not_start", false));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(start.service);
    }

    @Test
    public void serviceKeepsTheDeviceFlagsCurrent() {
        start.launch();
        // Each sticky battery broadcast reaches the receiver once the main looper idles: 20 %
        // discharging fails both tests, charging at 20 % passes, and 26 % discharging is above 25
        // %.
        start.battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sp.getBoolean("proxy_preferences_battery_charging", true));
        assertFalse(Rayobyte.IsBatteryMoreThan25);
        start.battery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("proxy_preferences_battery_charging", false));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, ForegroundService.batteryStatus);
        start.battery(26, BatteryManager.BATTERY_STATUS_DISCHARGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Rayobyte.IsBatteryMoreThan25);

        // No unmetered network is stored before wifi runs; afterwards the connectivity broadcast
        // makes the flag true.
        assertFalse(sp.getBoolean("proxy_preferences_network_unmetered", true));
        start.wifi();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("proxy_preferences_network_unmetered", false));

        start.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ForegroundService.screenOn);
        // The preference listener updates activityRunning as soon as the commit returns, with no
        // looper idle needed.
        sp.edit().putBoolean("proxy_preferences_activity_is_running", true).commit();
        assertTrue(ForegroundService.activityRunning);
        sp.edit().putBoolean("proxy_preferences_activity_is_running", false).commit();
        assertFalse(ForegroundService.activityRunning);
    }
}
