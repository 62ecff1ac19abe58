package com.mivedor.quinceanera.Other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.UiHelper;

/**
 * Shows the web page named by the "url" extra (help pages, gift links, Spotify pages) inside the
 * app. The back button goes back in the page's history, then closes the screen.
 */
public class WebController extends AppCompatActivity {

    WebView webView;
    ImageButton backButton;
    UiHelper helper = new UiHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webcontroller);
        webView = findViewById(R.id.webView);
        backButton = findViewById(R.id.backButton);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        helper.hideSystemUi(getWindow());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
