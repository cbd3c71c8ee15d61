/*
 * Starts a foreground service for the host activity, asks the user to accept or decline an
 * agreement, and reports through ConnectionListener whether the conditions for running hold. State
 * is shared through default SharedPreferences keys and a few static fields of this class and
 * ForegroundService. The full constructor registers for preference changes, starts the service,
 * may show the agreement dialog, then schedules a status check. Each change to a watched key
 * schedules another check, which reads the agreement, server, unmetered-network and battery flags
 * two seconds later and calls onConnect or onError.
 */
package io.rentatia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Date;

public class Rayobyte implements SharedPreferences.OnSharedPreferenceChangeListener
{

    public SharedPreferences preferences;
    public Activity mActivity;
    /**
     * Static and read only by getBatteryLevelMore25 here, so every instance sees the same value.
     */
    public static boolean IsBatteryMoreThan25 = false;
    /**
     * Set to true by revokeAgreement and to false when the dialog's accept button is tapped; while
     * true, the full constructor skips the agreement dialog.
     */
    public static final String PREFERENCES_REVOKE_CONFIRM = "proxy_preferences_revoke_confirm";
    public ConnectionListener listener;
    /**
     * Static although it is assigned from an instance constructor, so a later instance overwrites
     * the value for all.
     */
    public static String mAppId;
    public static boolean getConnection = false;



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only these six keys trigger a recheck; other keys, such as the device id or timestamp,
        // change nothing here.
        if (key.equals("proxy_preferences_agreement_status") || key.equals("proxy_preferences_enabled")
                || key.equals("proxy_preferences_activity_is_running") || key.equals("proxy_preferences_battery_charging")
                || key.equals("proxy_preferences_network_unmetered") || key.equals("proxy_preferences_service_is_connected_to_server")) {
            checkBlazingSeoStatus();
        }
    }

    public Rayobyte(Activity activity, final String appId, ConnectionListener listener)
    {
        this.listener = listener;
        this.mActivity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // Registration happens before startService, so flags the service writes during startup
        // already trigger checks; SharedPreferences holds listeners weakly, so callbacks arrive
        // only while this object stays referenced.
        preferences.registerOnSharedPreferenceChangeListener(this);
        this.mAppId = appId;

        startService();

        // The dialog still returns early by itself when the agreement is already accepted, so this
        // guard only suppresses it after an explicit revoke.
        if (!preferences.getBoolean(PREFERENCES_REVOKE_CONFIRM, false)) {
            showAgreementDialog();
        }

        // Runs even while the dialog is open; the result then reflects the stored agreement flag,
        // and a tap schedules a fresh check.
        checkBlazingSeoStatus();
    }

    /**
     * Light constructor: no listener, no change registration and no service start, so it only
     * suits the pause, resume and stop helpers.
     */
    public Rayobyte(Activity activity)
    {
        this.mActivity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }


    private boolean IsConnected() {
        return getConnection;
    }

    // Func to start rayo Background service
    private void startService() {
        ForegroundService.rayobyte = this;
        Intent foregroundServiceIntent = new Intent(mActivity, ForegroundService.class);
        ContextCompat.startForegroundService(mActivity, foregroundServiceIntent);
    }

    public void pauseService() {
        // Both branches only set the flag, so with an accepted agreement a paused activity still
        // counts as running, while without one it is cleared.
        if (preferences.getBoolean("proxy_preferences_agreement_status", false)) {
            updatePreferencesActivityIsRunning(true);
        }
        else {
            updatePreferencesActivityIsRunning(false);
        }
    }

    public void resumeService() {
        updatePreferencesActivityIsRunning(true);
    }

    public void stopService() {
        // Does nothing during a configuration change or any non-finishing stop, so the service
        // only gets the stop action when the activity is really going away.
        if (this.mActivity.isFinishing()) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("proxy_preferences_should_not_start", true);
            editor.apply();
            Intent foregroundServiceIntent = new Intent(this.mActivity, ForegroundService.class);
            foregroundServiceIntent.setAction("stop");
            // The stop request goes through startForegroundService with the "stop" action rather
            // than stopService.
            ContextCompat.startForegroundService(this.mActivity, foregroundServiceIntent);
        }
    }


    public void revokeAgreement() {
        ForegroundService.declineToS();
        checkBlazingSeoStatus();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Written after the check is scheduled; the check reads its flags two seconds later, so
        // the order does not affect its result.
        editor.putBoolean(PREFERENCES_REVOKE_CONFIRM, true);
        editor.apply();
    }

    public boolean getUserAgreementStatus(){
        if(this.preferences.getBoolean("proxy_preferences_agreement_status",false))
        return true;
        else return false;
    }

    public void showAgreementDialog() {

        if (!preferences.getBoolean("proxy_preferences_agreement_status", false)) {

            final Dialog dialog = new Dialog(mActivity, R.style.WideDialogfade);
            // Not cancelable, so back presses and outside taps are ignored and only the two
            // buttons close it.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.license_popup2);

            LinearLayout acceptButton = dialog.findViewById(R.id.license_popup2_accept);
            LinearLayout declineButton = dialog.findViewById(R.id.license_popup2_decline);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ForegroundService.acceptToS();
                    checkBlazingSeoStatus();
                    SharedPreferences.Editor editor = preferences.edit();
                    // Clears the revoke mark, so the next full construction may show the dialog
                    // again if the agreement is later declined.
                    editor.putBoolean(PREFERENCES_REVOKE_CONFIRM, false);
                    editor.apply();
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ForegroundService.declineToS();
                    checkBlazingSeoStatus();
                }
            });

            dialog.show();
        }
    }

    void acceptAgreement() {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Milliseconds divided by 1000 truncate to whole seconds, e.g. 5,999 ms becomes 5.
        long unixTime = new Date().getTime()/1000;

        editor.putBoolean("proxy_preferences_agreement_status", true);
        editor.putBoolean("proxy_preferences_enabled", true);
        editor.putBoolean("proxy_preferences_earn_device_active", true);
        editor.putLong("proxy_preferences_timestamp_of_last_tos", unixTime);
        // division by 1000 gives unix time

        editor.apply();

    }

    /**
     * Mirror of acceptAgreement: the same three flags are written false and the timestamp is still
     * refreshed.
     */
    void declineAgreement() {

        SharedPreferences.Editor editor = this.preferences.edit();
        long unixTime = new Date().getTime()/1000;

        editor.putBoolean("proxy_preferences_agreement_status", false);
        editor.putBoolean("proxy_preferences_enabled", false);
        editor.putBoolean("proxy_preferences_earn_device_active", false);
        editor.putLong("proxy_preferences_timestamp_of_last_tos", unixTime);

        editor.apply();

    }

    private void updatePreferencesActivityIsRunning(boolean activityIsRunning) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("proxy_preferences_activity_is_running", activityIsRunning);
        editor.apply();
    }

    private boolean getAgreementStatus()
    {

        if(preferences.getBoolean("proxy_preferences_agreement_status",false))
            return true;
        else return false;
    }

    private boolean getActivityIsRunning()
    {

        if(preferences.getBoolean("proxy_preferences_activity_is_running",false))
            return true;
        else return false;
    }

    private String getDeviceID()
    {
       return preferences.getString("proxy_preferences_device_id",null);
    }

    private boolean getServerConnectionStatus()
    {
        return preferences.getBoolean("proxy_preferences_service_is_connected_to_server",false);
    }

    private boolean getInternetConnectionStatus()
    {
        return preferences.getBoolean("proxy_preferences_network_unmetered",false);
    }

    private boolean getBatteryStatus()
    {
        return preferences.getBoolean("proxy_preferences_battery_charging",false);
    }

    public void checkBlazingSeoStatus()
    {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // with one, and the listener runs on that thread.
        Handler handler = new Handler();
        // Each call posts its own runnable, so several preference changes in a burst produce
        // several listener callbacks, each reading the flags as they stand two seconds later.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
               // A missing agreement short-circuits every other test and yields only the agreement
               // error.
               if(getAgreementStatus())
               {
                  if(getServerConnectionStatus() && getInternetConnectionStatus() && getBatteryStatus())
                  {
                      listener.onConnect();
                  }
                  else
                  {

                      // Messages are joined with newlines and keep their trailing space, e.g.
                      // server and battery failing give "Server connection failure \nBattery
                      // charging or Battery > 25% failure ".
                      StringBuilder fail_string = new StringBuilder();
                      if (!getServerConnectionStatus()) fail_string.append("Server connection failure ");
                      if (!getInternetConnectionStatus())
                      {
                          if(fail_string.length()!=0)
                          fail_string.append("\n" + "Wifi connection failure ");
                          else
                              fail_string.append("Wifi connection failure ");

                      }
                      if (!getBatteryStatus())
                      {
                          if(fail_string.length()!=0)
                              fail_string.append("\n" + "Battery charging or Battery > 25% failure ");
                          else
                              fail_string.append("Battery charging or Battery > 25% failure ");
                      }

                      listener.onError(fail_string.toString());
                   }
               }
               else
               {
                   listener.onError("User agreement failure");
               }


            }
        }, 2000);



    }

    private String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer and model are joined by a single space.
        return manufacturer + " " + model;
    }

    private boolean getBatteryCharging() {
        // Compares against the status code ForegroundService stores; full charge is a separate
        // code, so a full battery reports false here.
        if (ForegroundService.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ) {
            return true;
        }
        return false;
    }

    private boolean getBatteryFullCharge() {
        if (ForegroundService.batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            return true;
        }
        return false;
    }

    private boolean getBatteryLevelMore25()
    {
      if(IsBatteryMoreThan25)
        return true;
      else return false;
    }

    private boolean getConnectedWithInternetWithWifi()
    {

        // True only when the unmetered flag is set and no mobile network is connected.
        if(preferences.getBoolean("proxy_preferences_network_unmetered", false)&& !haveMobileNetworkConnection())
            return true;
        else
            return  false;

    }

    private boolean getConnectedWithInternetWithWifiOrMobileData()
    {
        // Despite the name, this requires both the unmetered flag and a connected mobile network;
        // either alone gives false.
        if(preferences.getBoolean("proxy_preferences_network_unmetered", false)&& haveMobileNetworkConnection())
            return true;
        else return false;

    }

    private boolean getForegroundStatus()
    {
        return  ForegroundService.activityRunning;
    }

    private boolean getBackGroundStatus()
    {
        return ForegroundService.screenOn;
    }


    private boolean IsBatteryOptimizeAllowed(){
        return  checkDisableBatteryOptimization();
    }

    private boolean IsMobileDataAllowed(){
        return  preferences.getBoolean("proxy_preferences_mobile_data_enable", false);
    }

    private boolean IsNonIdleSharingAllowed(){
        return preferences.getBoolean("proxy_preferences_earn_device_active", false);
    }

    // Before Android M there is no battery optimization whitelist, so this reports false
    private boolean checkDisableBatteryOptimization() {
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // True only when the app's package is on the system's battery-optimization ignore list.
        boolean isWhitelisted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? powerManager.isIgnoringBatteryOptimizations(mActivity.getPackageName()) : false;
        if (isWhitelisted) {
            return true;
        }
        else{
            return false;
        }
    }

    private boolean haveMobileNetworkConnection() {
        Boolean mobileConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo();

        // Any connected entry whose type name equals MOBILE, ignoring case, makes the result true;
        // an empty array yields false.
        for (NetworkInfo netInfo : allNetworks) {
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected())
                    mobileConnected = true;
            }
        }

        return mobileConnected;
    }

    /**
     * onConnect fires when agreement, server, unmetered network and battery flags all hold;
     * onError receives either the agreement message or the newline-joined failure list.
     */
    public interface ConnectionListener
    {
        void onConnect();
        void onError(String error);
    }
}
