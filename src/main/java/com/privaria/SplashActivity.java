/*
 * Shows the splash layout, then closes itself after 500 milliseconds through a main-thread
 * Handler.
 */
package com.privaria;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.qantik.astro.R;

public class SplashActivity extends Activity {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * Empty override, so back is ignored until the timer closes the screen.
     */
    @Override
    public void onBackPressed() {
    }
}
