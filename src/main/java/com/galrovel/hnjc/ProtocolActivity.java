/*
 * Shows the bundled user agreement HTML asset in a WebView with a back button that finishes,
 * leaving JavaScript at the WebView default, unlike PrivacyActivity.
 */
package com.galrovel.hnjc;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * 用户协议 activity layout
 */
public class ProtocolActivity extends BaseActivity {

    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);

        WebView webView = findViewById(R.id.protocol);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackClick(v));

        webView.loadUrl("file:///android_asset/user_agreement.html");
    }
}
