package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.privaria.cloud.ShareAppActivity;
import com.qantik.astro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsThePhoneAndVersionAndOpensShareWebsiteAndTerms() {
        // setup() takes the activity through create, start and resume, so its views and their
        // click handlers exist.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.phone_model)).getText().toString().contains(Build.MODEL));
        assertTrue(((TextView) about.findViewById(R.id.app_version)).getText().toString().contains("1.0"));

        about.findViewById(R.id.about_share_app).performClick();
        // getNextStartedActivity takes the intent off the queue, so each later check sees only the
        // intent its own click started.
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(ShareAppActivity.class.getName(), share.getComponent().getClassName());
        // Only create is run, because ShareAppActivity opens the chooser and finishes itself from
        // there.
        ShareAppActivity shareApp = Robolectric.buildActivity(ShareAppActivity.class, share).create().get();
        Intent chooser = shadowOf(shareApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConfig.websiteUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shareApp.isFinishing());

        about.findViewById(R.id.visit_app_url).performClick();
        assertEquals(AppConfig.websiteUrl, shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_service).performClick();
        assertEquals(AppConfig.termsUrl, shadowOf(about).getNextStartedActivity().getDataString());
    }
}
