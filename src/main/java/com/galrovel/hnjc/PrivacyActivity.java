/*
 * Shows the bundled privacy HTML asset in a WebView with JavaScript enabled, together with a back
 * button and an unregister action. Unregister clears "login-state", the account and the password
 * in SpUtils, the same keys LoginActivity reads, so the next login creates a fresh account. Unlike
 * SettingsActivity, it stays on this screen afterwards.
 */
package com.galrovel.hnjc;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import lib.common.base.storage.SpUtils;
import lib.common.base.utils.ToastUtils;

/**
 * 隐私 activity layout
 */
public class PrivacyActivity extends BaseActivity {

    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        WebView webView = findViewById(R.id.protocol);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackClick(v));

        // 注销账号
        findViewById(R.id.tvUnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty strings are the values LoginActivity treats as no stored account.
                SpUtils.getInstance().putBoolean("login-state", false);
                SpUtils.getInstance().putString("account-info", "");
                SpUtils.getInstance().putString("password-info", "");
                ToastUtils.show("注销成功");
            }
        });

        // 开启JavaScript支持
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/baseprivate.html");
    }
}
