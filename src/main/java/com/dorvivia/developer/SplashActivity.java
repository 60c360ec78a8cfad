/*
 * Shows the splash layout, waits three seconds on a background thread, then opens MainActivity and
 * finishes. Interrupting the thread in onDestroy makes the sleep throw, so a destroyed instance
 * never starts MainActivity, and back is ignored throughout.
 */
package com.dorvivia.developer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvivia.beard.man.R;

public class SplashActivity extends Activity {

    /**
     * The delay is in milliseconds, as Thread.sleep expects.
     */
    private static int SPLASH_DELAY = 3000;

    private Thread splashThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SPLASH_DELAY);
                    startMainActivity();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        };

        splashThread=new Thread(runnable);
        splashThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that is destroyed, e.g. recreated on rotation, leaves the start to its successor.
        splashThread.interrupt();
    }

    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(-1, -1);
        // Finishing keeps the splash out of the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the splash screen is shown.
    }
}
