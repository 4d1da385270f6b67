package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.qantik.astro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ClausesServiceActivityTest {

    @Test
    public void termsShowTheRawClauseText() throws Exception {
        ClausesServiceActivity terms = Robolectric.buildActivity(ClausesServiceActivity.class).setup().get();
        WebView web = terms.findViewById(R.id.web_service);
        // The page is the raw resource loaded by URL, so the file must keep the name clause_en for
        // both this URL and R.raw.clause_en.
        assertEquals("file:///android_res/raw/clause_en.txt", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView only records the URL, so the text is read from the resource itself.
        try (InputStream in = terms.getResources().openRawResource(R.raw.clause_en)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Terms of Service"));
        }
    }
}
