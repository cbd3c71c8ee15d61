/*
 * Base activity that forwards pause and resume to a Rayobyte built with the light constructor,
 * keeping the shared activity-running preference current without starting any service or dialog.
 */
package io.rentatia.sdk;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class RayobyteActivity extends AppCompatActivity {

    public Rayobyte rayobyte;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        rayobyte  = new Rayobyte(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("LifeCycle", "RayobyteActivity : onPause");
        // With an accepted agreement this leaves the running flag true.
        rayobyte.pauseService();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LifeCycle", "RayobyteActivity : onResume()");
        rayobyte.resumeService();
    }



}
