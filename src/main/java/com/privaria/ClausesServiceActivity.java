package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.qantik.astro.R;

import java.util.Locale;

public class ClausesServiceActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clauses_service);
        Config.getInstance().applyOrientation(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            setupActionBar(getString(R.string.about_service), R.drawable.btn_back);
        }
        webView = (WebView) findViewById(R.id.web_service);
        // These settings are applied before loadPage, so they take effect for the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        Locale locale = getResources().getConfiguration().locale;
        String lang = locale.getLanguage();
        String county = locale.getCountry();
        Log.d("Vpai_ClausesServiceActivity", "language: " + lang + ", country:" + county);
        // only the English clause file is loaded, whatever the locale
        String url1 = "file:///android_res/raw/clause_" + "en" + ".txt";
        loadPage(url1);
    }

    /**
     * Any exception from loadUrl is logged instead of thrown, so a load failure leaves the page
     * empty rather than closing the screen.
     */
    private void loadPage(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            Log.e("Vpai_ClausesServiceActivity", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Same centred custom title as the other screens; the arrow icon changes only on API 18 and
     * up.
     */
    private void setupActionBar(String title, int drawableId) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= 18)
            actionBar.setHomeAsUpIndicator(drawableId);
        actionBar.setTitle(null);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.title_size));
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(t, lp);
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
