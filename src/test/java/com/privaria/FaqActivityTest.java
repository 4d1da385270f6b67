package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qantik.astro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    @Test
    public void faqLoadsAndALoadErrorShowsTheRetryView() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView web = faq.findViewById(R.id.faq_webview);
        View error = faq.findViewById(R.id.faq_err_view);
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        // Only the prefix is checked; the value after "?radom=" is not fixed by this test.
        assertTrue(url, url.startsWith(AppConfig.faqUrl + "?radom="));

        WebViewClient client = shadow.getWebViewClient();
        // An error and then the finish of the same load, the order in which a WebView reports a
        // failed page.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        web.loadUrl("about:blank"); // so the reload shows
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The click reloads the same URL and hides the retry view before the page has finished.
        assertEquals(url, shadow.getLastLoadedUrl());
        // A finish with no error before it shows the WebView again.
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }
}
