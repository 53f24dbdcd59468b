/*
 * Shows the page whose address arrives in the intent's "URL" extra in a WebView, with JavaScript
 * on and a plain WebViewClient set; the header back button closes the screen.
 */
package com.dallero.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorsalor.suncoach.R;

public class BrowserActivity extends BaseActivity {

    private WebView m_WebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        initLayout("BrowserActivity", this);

        m_WebView = (WebView) findViewById(R.id.web_view);

        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen loads the page again from the same
        // extra. Settings and client are set before loadUrl so the first load already uses them.
        String url = getIntent().getStringExtra("URL");
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.setWebViewClient(new WebViewClient());
        m_WebView.loadUrl(url);
    }
}
