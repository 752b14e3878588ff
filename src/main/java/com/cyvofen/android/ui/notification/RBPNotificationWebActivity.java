/*
 * Dialog-style activity that shows a notification's title above a WebView. The WebView loads the
 * notification's URL with JavaScript enabled.
 */
package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

/**
 * Shows a pushed url in a WebView under the pushed title.
 */
public class RBPNotificationWebActivity extends RBPBaseDialogActivity {

    /**
     * Intent extra keys shared by createStartActivityIntent and onCreate.
     */
    private static String EXTRA_URL = "url";
    private static String EXTRA_TITLE = "title";

    public static Intent createStartActivityIntent(Context context, String url, String title) {
        Intent intent = new Intent(context.getApplicationContext(), RBPNotificationWebActivity.class);
        // Started from a notification, outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationweb);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled so pushed pages that depend on scripts render.
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a url extra the WebView stays blank but the title is still shown.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
