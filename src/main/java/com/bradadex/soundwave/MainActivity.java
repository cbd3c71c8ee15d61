/*
 * Runs the main screen: a live waveform fed by a background recording worker, two banner ads, and
 * a button that turns the Rayobyte agreement on or off. onCreate wires the waveform to the
 * worker's callback, starts capture through a microphone permission check, loads both banners and
 * then sets their visibility from three stored preference flags. The Rayobyte connection callback
 * can then change that: a connection hides the banners, while an error applies the flag rule
 * again. The button's text, "ON" or "OFF", is the only state the click handler reads, and every
 * path that hides the banners also sets it to "OFF". Capture stops in onStop and resumes in
 * onRestart.
 */
package com.bradadex.soundwave;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.rentatia.sdk.Rayobyte;

public class MainActivity extends AppCompatActivity {

    /**
     * Receives each buffer the worker reads; setSamples is called on the worker thread, not the UI
     * thread.
     */
    private WaveformView mRealtimeWaveformView;
    /**
     * Created once per activity in onCreate; onStop and onRestart stop and start this same
     * instance.
     */
    private RecordingThread mRecordingThread;
    /**
     * Request code sent with every microphone request and checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO = 13;
    private AdView adViewBottom;
    private AdView adViewTop;
    /**
     * Assigned at the end of onCreate, after the click listener is registered; the listener reads
     * this field when the button is clicked, not when it is registered.
     */
    public Rayobyte rayobyte;
    /**
     * Default shared preferences, the same store Splash reads, so both screens see the same three
     * flags.
     */
    SharedPreferences sp;
    /**
     * Its text doubles as state: "OFF" while the banners are hidden for the agreement, "ON" while
     * they show.
     */
    Button swRayobyte;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        swRayobyte = findViewById(R.id.rayobytePermissionSwitch);

        mRealtimeWaveformView = findViewById(R.id.waveformView);

        // The worker passes the same array on every call and refills it on the next read.
        RecordingThread.AudioDataReceivedListener listener = new RecordingThread.AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] data) {
                mRealtimeWaveformView.setSamples(data);
            }
        };

        mRecordingThread = new RecordingThread(listener);

        // With no worker thread running, capture starts, after asking for the microphone
        // permission when it has not been granted.
        if (!mRecordingThread.checkRecording()) {
            startAudioRecordingSafe();
        } else {
            mRecordingThread.stopRecording();
        }


        // Both banners are requested whatever the flags say; showAdsByFlags below only changes
        // their visibility.
        adViewBottom = findViewById(R.id.adViewMainBottom);
        adViewBottom.loadAd(new AdRequest.Builder().build());

        adViewTop = findViewById(R.id.adViewMainTop);
        adViewTop.loadAd(new AdRequest.Builder().build());

        // Must run after sp, swRayobyte and both ad views are assigned, since it reads and sets
        // all of them.
        showAdsByFlags();

        //Start Rayobyte Implementation

        swRayobyte.setOnClickListener(v -> {
            // "OFF" means the agreement is active, so a click revokes it and relabels the button
            // "ON"; any other text shows the agreement dialog and relabels the button "OFF" at
            // once.
            if (swRayobyte.getText().toString().equals("OFF")) {
                rayobyte.revokeAgreement();
                swRayobyte.setText("ON");
                Toast.makeText(MainActivity.this, "Serving ads now", Toast.LENGTH_SHORT).show();
            } else {
                rayobyte.showAgreementDialog();
                swRayobyte.setText("OFF");
            }
        });

        // Instantiate Rayobyte
        rayobyte = new Rayobyte(MainActivity.this, getResources().getString(R.string.rb_app_id), new Rayobyte.ConnectionListener() {
            // A successful connection hides both banners and labels the button "OFF", whatever the
            // stored flags say.
            @Override
            public void onConnect() {
                //Success
                Log.d("RayobyteLog", "Connect Successfully");
                adViewTop.setVisibility(View.GONE);
                adViewBottom.setVisibility(View.GONE);
                swRayobyte.setText("OFF");
            }

            @Override
            public void onError(String error) {
                //Failed
                Log.d("RayobyteLog", "Error : " + error);
                // Falls back to the stored flags with the same rule as showAdsByFlags. Banners
                // show and the label reads "ON" unless all three flags are true. A missing key
                // counts as false.
                if (!sp.getBoolean("proxy_preferences_agreement_status", false)) {
                    adViewTop.setVisibility(View.VISIBLE);
                    adViewBottom.setVisibility(View.VISIBLE);
                    swRayobyte.setText("ON");
                } else {
                    if (!sp.getBoolean("proxy_preferences_enabled", false)) {
                        adViewTop.setVisibility(View.VISIBLE);
                        adViewBottom.setVisibility(View.VISIBLE);
                        swRayobyte.setText("ON");
                    } else {
                        if (!sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                            adViewTop.setVisibility(View.VISIBLE);
                            adViewBottom.setVisibility(View.VISIBLE);
                            swRayobyte.setText("ON");
                        } else {
                            if (sp.getBoolean("proxy_preferences_agreement_status", false)) {
                                adViewTop.setVisibility(View.GONE);
                                adViewBottom.setVisibility(View.GONE);
                                swRayobyte.setText("OFF");
                            } else {
                                if (sp.getBoolean("proxy_preferences_enabled", false)) {
                                    adViewTop.setVisibility(View.GONE);
                                    adViewBottom.setVisibility(View.GONE);
                                    swRayobyte.setText("OFF");
                                } else {
                                    if (sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                                        adViewTop.setVisibility(View.GONE);
                                        adViewBottom.setVisibility(View.GONE);
                                        swRayobyte.setText("OFF");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ending the worker here lets its loop stop and release the recorder while the screen is
        // hidden.
        mRecordingThread.stopRecording();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop ended the worker, so coming back starts it again.
        startAudioRecordingSafe();
    }

    /**
     * Starts the worker only when RECORD_AUDIO is granted; otherwise the request goes out and
     * onRequestPermissionsResult starts the worker on a grant.
     */
    private void startAudioRecordingSafe() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            mRecordingThread.startRecording();
        } else {
            requestMicrophonePermission();
        }
    }

    private void requestMicrophonePermission() {
        // When the system says a rationale is due, a titled dialog comes first and its OK button
        // sends the request; otherwise the request is sent directly. Both use
        // REQUEST_RECORD_AUDIO.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.error)
                    .setTitle("Microphone Permissions Required")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    REQUEST_RECORD_AUDIO
                            );
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other result asks again only while the system would show a rationale. After "don't
        // ask again" the system denies at once, so asking again would repeat without end.
        if ((requestCode == REQUEST_RECORD_AUDIO)
                && (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // grantResults is empty when the request was cancelled, and the length check treats
            // that as a denial.
            mRecordingThread.startRecording();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            requestMicrophonePermission();
        }
    }

    /**
     * Banners show and the label reads "ON" unless all three flags are true. Only then are the
     * banners hidden and the label set to "OFF". Splash.shouldShowAds uses the same rule to
     * decide on its interstitial.
     */
    private void showAdsByFlags() {
        if (!sp.getBoolean("proxy_preferences_agreement_status", false)) {
            adViewTop.setVisibility(View.VISIBLE);
            adViewBottom.setVisibility(View.VISIBLE);
            swRayobyte.setText("ON");
        } else {
            if (!sp.getBoolean("proxy_preferences_enabled", false)) {
                adViewTop.setVisibility(View.VISIBLE);
                adViewBottom.setVisibility(View.VISIBLE);
                swRayobyte.setText("ON");
            } else {
                if (!sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                    adViewTop.setVisibility(View.VISIBLE);
                    adViewBottom.setVisibility(View.VISIBLE);
                    swRayobyte.setText("ON");
                } else {
                    if (sp.getBoolean("proxy_preferences_agreement_status", false)) {
                        adViewTop.setVisibility(View.GONE);
                        adViewBottom.setVisibility(View.GONE);
                        swRayobyte.setText("OFF");
                    } else {
                        if (sp.getBoolean("proxy_preferences_enabled", false)) {
                            adViewTop.setVisibility(View.GONE);
                            adViewBottom.setVisibility(View.GONE);
                            swRayobyte.setText("OFF");
                        } else {
                            if (sp.getBoolean("proxy_preferences_earn_device_active", false)) {
                                adViewTop.setVisibility(View.GONE);
                                adViewBottom.setVisibility(View.GONE);
                                swRayobyte.setText("OFF");
                            }
                        }
                    }
                }
            }
        }
    }
}
