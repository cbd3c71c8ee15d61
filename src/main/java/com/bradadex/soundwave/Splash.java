/*
 * Shows a splash layout for five seconds, then either shows an interstitial ad or opens
 * MainActivity. onCreate initializes the ads SDK, loads the interstitial and posts a delayed task.
 * That task opens MainActivity directly unless shouldShowAds allows an ad and one is loaded. In
 * that case the ad is shown, and its close callback opens MainActivity. The task finishes the
 * splash in each branch, and shouldShowAds reads the same three preference flags as MainActivity.
 */
package com.bradadex.soundwave;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class Splash extends Activity {
    /**
     * Delay in milliseconds before the posted task runs: 5000 is five seconds.
     */
    private static int SPLASH_TIME_OUT = 5000;
    public InterstitialAd mInterstitialAd;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The completion callback is empty, and the ad load below does not wait for it.
        MobileAds.initialize(Splash.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        sp = PreferenceManager.getDefaultSharedPreferences(Splash.this);

        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interSplash));

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Once the ad has been shown, closing it is the only path to MainActivity, because the
        // delayed task does not call openMainActivity in that case.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads a fresh ad after the close, then opens the main screen.
                requestNewInterstitial();
                openMainActivity();
            }
        });

        requestNewInterstitial();

        // Handler() binds to the main looper here, so the task runs on the UI thread after the
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the delay finished the splash, so the main screen does not open.
                if (isFinishing()) {
                    return;
                }
                // An ad is shown only when the flags allow it and one has finished loading; an ad
                // still loading never holds back the main screen.
                if (shouldShowAds()) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        openMainActivity();
                    }
                } else {
                    openMainActivity();
                }
                // Finishing in every branch keeps Back on the main screen from returning here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Starts MainActivity without finishing this activity; the delayed task does the finishing.
     */
    public void openMainActivity() {
        Intent mainIntent = new Intent(Splash.this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Returns true unless all three preference flags are true, matching
     * MainActivity.showAdsByFlags. Missing keys count as false.
     */
    private boolean shouldShowAds() {
        if (!sp.getBoolean("proxy_preferences_agreement_status", false)) {
            return true;
        } else {
            if (!sp.getBoolean("proxy_preferences_enabled", false)) {
                return true;
            } else {
                if (!sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                    return true;
                } else {
                    if (sp.getBoolean("proxy_preferences_agreement_status", false)) {
                        return false;
                    } else {
                        if (sp.getBoolean("proxy_preferences_enabled", false)) {
                            return false;
                        } else {
                            if (sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
