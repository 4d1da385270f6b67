package com.privaria.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qantik.astro.R;
import com.privaria.AppConfig;

/**
 * "Share the app" from the About screen: hands the app's website link to the system share chooser,
 * then closes.
 */
public class ShareAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TEXT, AppConfig.websiteUrl);
        it.setType("text/plain");
        // A chooser shows the app picker every time instead of reusing a default app.
        startActivity(Intent.createChooser(it, getString(R.string.share_to)));
        // Closes at once; this activity has no screen of its own.
        finish();
    }
}
