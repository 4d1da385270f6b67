/*
 * FAQ screen showing a web page in a WebView, with a progress bar and a tap-to-retry error view.
 * The page client records whether a load error arrived. When the page finishes, it shows either
 * the page or the error view, then resets the flag for the next load. The chrome client drives the
 * progress bar and hides it at 100. The URL gets a timestamp query parameter once at creation, and
 * retries reload that same URL. onDestroy tears down the WebView and nulls it so showLoadUi2
 * ignores late calls.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qantik.astro.R;

public class FaqActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private View errorView;
    /**
     * Replaced in initViews with the timestamped form, which the retry tap reuses.
     */
    private String faqUrl = AppConfig.faqUrl;
    private ProgressBar progressBar;

    private WebViewClient webViewClient = new WebViewClient() {
        // Starts true and goes false on any reported error during a load. onPageFinished reads it
        // and then sets it back to true.
        boolean pageLoadOk = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same view. Returning true tells WebView the load was
            // handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.e("VPai_FaqActivity", "onReceivedError, errorCode:" + errorCode + ", description:"
                    + description + ", failingUrl:" + failingUrl);
            pageLoadOk = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("VPai_FaqActivity", "onPageStarted: ");
            // Makes the page visible as soon as a load starts, including after a retry set it
            // INVISIBLE.
            webView.setVisibility(View.VISIBLE);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("VPai_FaqActivity", "onLoadResource: ");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("VPai_FaqActivity", "onPageFinished: ");
            // For example, a load that reported an error shows the error view and hides the page.
            // The flag is then reset so the retry starts clean.
            showLoadUi2(pageLoadOk);
            pageLoadOk = true;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("VPai_FaqActivity", "onProgressChanged: " + newProgress);
            // WebView callbacks arrive on the main thread after initViews has returned, so
            // progressBar is assigned by then even though it is looked up after loadUrl.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Config.getInstance().applyOrientation(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("VPai_FaqActivity", "onDestroy()");
        // Stops loading and clears the cache, disk files included, before destroy. Nulling the
        // field makes showLoadUi2 return early if it is called after teardown.
        webView.stopLoading();
        webView.clearCache(true);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes the screen directly, and true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            Log.d("VPai_FaqActivity", "finish()");
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry: child views and history are cleared and the error view is hidden. The page
            // stays INVISIBLE, keeping its layout space, until onPageStarted shows it again.
            case R.id.faq_err_view:
                webView.removeAllViews();
                webView.clearHistory();
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(faqUrl);
                break;

            default:
                break;
        }
    }

    private void initViews() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setupActionBar(getString(R.string.about_problem), R.drawable.btn_back);
        }
        errorView = findViewById(R.id.faq_err_view);
        errorView.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.faq_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Zoom is off and the wide viewport is disabled, so the page lays out at the view's own
        // width.
        settings.setUseWideViewPort(false);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        faqUrl = AppConfig.faqUrl;
        long currentTime = System.currentTimeMillis();
        // For example, faqUrl becomes the AppConfig address plus "?radom=" and the current time in
        // milliseconds. Each opening of the screen therefore asks for a URL it has not loaded
        // before.
        faqUrl = faqUrl + "?radom=" + currentTime;
        webView.loadUrl(faqUrl);

        progressBar = (ProgressBar) findViewById(R.id.faq_load_progressbar);
    }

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
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        actionBar.setCustomView(t, lp);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * On failure the page is set to GONE, so the error view takes over its space.
     */
    private void showLoadUi2(boolean pageLoadOk) {
        if (webView == null) {
            Log.d("VPai_FaqActivity", "showLoadUi() mWebView==null");
            return;
        }
        if (pageLoadOk) {
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
