/*
 * About screen. It shows the device model and the installed app version, offers a manual update
 * check outside Google Play builds, and opens the share screen, the website and the terms page on
 * tap. onCreate builds everything in one pass. It applies the shared orientation flag from Config
 * right after the layout is set. The action bar gets a centred white title view in place of its
 * normal title. Every options-menu item is consumed, and the home arrow acts as back.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.cloud.ShareAppActivity;
import com.privaria.util.APPChannelManager;
import com.privaria.util.OnlineUpgradeManager;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);
        // Config.init must already have run, which the application's onCreate does; otherwise
        // getInstance returns null here.
        Config.getInstance().applyOrientation(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            setupActionBar(getString(R.string.str_about), R.drawable.btn_back);
        }

        // Build.MODEL is the device model name reported by the system, formatted into the
        // phone_model string.
        String phoneModel = Build.MODEL;
        final TextView textView = (TextView) findViewById(R.id.phone_model);
        textView.setText(getApplicationContext().getString(R.string.phone_model, phoneModel));

        TextView textView_app_version = (TextView) findViewById(R.id.app_version);
        // If the package lookup fails, getVersionName yields an empty string, so the label is
        // still set but shows no version.
        textView_app_version.setText(getApplicationContext().getString(R.string.app_version, getVersionName()));

        // Google Play builds hide the online version check
        if (APPChannelManager.isGooglePlayChannel(this)) {
            findViewById(R.id.upgrade_check_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.upgrade_check_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VPaiApplication.showToast(R.string.wait_for_check_version);
                    OnlineUpgradeManager.instance().checkVersion(true, true);
                }
            });
        }

        int currentYear = 2017;
        String cyear = getApplicationContext().getString(R.string.about_copyright, currentYear);
        TextView aboutCopyright = (TextView) findViewById(R.id.about_copyright);
        aboutCopyright.setText(cyear);

        // 分享app
        findViewById(R.id.about_share_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the share screen fails to start, the exception is caught and a toast is
                // shown, so the screen stays open.
                try {
                    Intent intent = new Intent(AboutActivity.this, ShareAppActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    VPaiApplication.showToast(R.string.share_error);
                }
            }
        });

        findViewById(R.id.visit_app_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(AppConfig.websiteUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the viewer start in its own task. The address comes from
                // AppConfig.websiteUrl.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The terms link opens AppConfig.termsUrl. The setFlags call after the listener replaces
        // every paint flag with underline alone, which is why anti-aliasing is turned back on
        // after it.
        TextView aboutService = (TextView) findViewById(R.id.about_service);
        aboutService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This literal equals Intent.ACTION_VIEW, the same action the website link uses.
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse(AppConfig.termsUrl);
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });
        //显示下划线
        aboutService.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //设置文字内容抗锯齿
        aboutService.getPaint().setAntiAlias(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow does anything. Returning true for every item marks all of them as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Replaces the built-in title with a centred white TextView sized from R.dimen.title_size. The
     * back arrow icon is swapped only from API 18, where setHomeAsUpIndicator first exists; older
     * devices keep the default arrow.
     */
    private void setupActionBar(String title, int drawableId) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= 18)
            actionBar.setHomeAsUpIndicator(drawableId);
        // The built-in title is set to null so it shows nothing beside the custom view.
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

    /**
     * Reads versionName from this app's own package. Any exception is printed and the empty
     * default is returned, so callers never see an exception.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            String packageName = getApplicationContext().getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
