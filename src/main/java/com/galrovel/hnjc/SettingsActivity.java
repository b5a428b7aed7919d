/*
 * Settings menu with rows that open PrivacyActivity and ProtocolActivity, a version label and an
 * unregister row. Unregister writes false to "login-state" and empty strings for account and
 * password, which LoginActivity treats as no account. It then opens LoginActivity and, after 500
 * ms, calls BaseApplication.finishAll.
 */
package com.galrovel.hnjc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.common.base.storage.SpUtils;
import lib.common.base.utils.ToastUtils;

public class SettingsActivity extends BaseActivity {

    private RelativeLayout privacyItem;
    private RelativeLayout userItem;
    private RelativeLayout versionItem;
    private RelativeLayout unregisterItem;
    private TextView versionText;

    private void onBackClick(View view) {
        finish();
    }

    private void onPrivacyClick(View view) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    private void onProtocolClick(View view) {
        startActivity(new Intent(this, ProtocolActivity.class));
    }

    private void onUnregisterClick(View view) {
        // 清除所有登录信息
        SpUtils.getInstance().putBoolean("login-state", false);
        SpUtils.getInstance().putString("account-info", "");
        SpUtils.getInstance().putString("password-info", "");

        ToastUtils.show("注销成功");

        startActivity(new Intent(this, LoginActivity.class));
        // finishAll ends with System.exit(0), so once this delay passes the whole process ends,
        // including any activity started above.
        new Handler().postDelayed(() -> BaseApplication.getInstance().finishAll(), 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        privacyItem = findViewById(R.id.rlPrivate);
        userItem = findViewById(R.id.rlUser);
        unregisterItem = findViewById(R.id.rlUnRegister);
        versionItem = findViewById(R.id.rlVersion);

        versionText = findViewById(R.id.tvVersion);
        // The label is fixed text set here, not read from package info.
        versionText.setText("v2.0");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackClick(v));
        privacyItem.setOnClickListener(v -> onPrivacyClick(v));
        userItem.setOnClickListener(v -> onProtocolClick(v));
        unregisterItem.setOnClickListener(v -> onUnregisterClick(v));
    }
}
