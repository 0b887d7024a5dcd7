/*
 * Builds a WebView in code, with no layout resource, after hiding the title and status bar, and
 * loads the address the starting intent carries under "EXTRA_URL".
 */
package com.midero.signage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the endpoint page (extra "EXTRA_URL") full screen; the page's own links and redirects stay
 * in this WebView.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so the window is set up
        // before setContentView; Android refuses a feature requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = new WebView(this);
        // Without a client of its own, a link would leave the app for the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
    }
}
