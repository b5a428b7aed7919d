/*
 * Launch screen that handles privacy consent and the splash ad before opening MainActivity. On
 * first start, where FIRST_START defaults to true, it shows the privacy dialog. Agreeing clears
 * the flag and proceeds; disagreeing finishes the screen. checkAdAndProceed goes straight to
 * MainActivity unless the ad switch is 1. Otherwise it initialises the ad SDK and, on later starts
 * only, shows a splash ad, after which any AdEvent from EventBus triggers goToMain.
 */
package com.galrovel.hnjc;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.ad.event.AdEvent;
import app.ad.sdk.AdFacade;
import app.ad.sdk.AdSdkManager;
import lib.common.base.callback.PrivacyCallback;
import lib.common.base.storage.SpUtils;
import lib.common.base.utils.AdHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartActivity extends BaseActivity {

    private boolean firstStart;
    private AlertDialog privacyDialog;
    private FrameLayout splashContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Read once. onAgree persists false, but this field stays true for the rest of this
        // instance, so the first launch never shows the splash ad.
        firstStart = SpUtils.getInstance().getBoolean("FIRST_START", true);
        splashContainer = findViewById(R.id.splashContainer);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // 非首次启动 直接检查广告
        if (!firstStart) {
            checkAdAndProceed();
            return;
        }

        // 首次启动 显示隐私政策对话框
        privacyDialog = AdHelper.showPrivacyDialog(this, new PrivacyCallback() {
            @Override
            public void protocolClick() {
                StartActivity.this.startActivity(new Intent(StartActivity.this, ProtocolActivity.class));
            }

            @Override
            public void privacyClick() {
                StartActivity.this.startActivity(new Intent(StartActivity.this, PrivacyActivity.class));
            }

            @Override
            public void onAgree() {
                SpUtils.getInstance().putBoolean("FIRST_START", false);
                checkAdAndProceed();
            }

            @Override
            public void onDisagree() {
                StartActivity.this.finish();
            }
        });
    }

    private void checkAdAndProceed() {
        // 检查广告开关
        if (AdFacade.getInstance().getSwitchState() != 1) {
            goToMain();
            return;
        }

        // 初始化广告 SDK
        AdSdkManager.getInstance().initSdk(getApplicationContext());

        // 非首次启动时显示开屏广告
        if (!firstStart) {
            // Navigation now waits for an AdEvent, and onAdLoadEvent reacts to any such event
            // regardless of its scene.
            AdFacade.getInstance().showSplashAd(this);
        } else {
            goToMain();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadEvent(AdEvent event) {
        goToMain();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The dialog is null when this was not a first start, since it is only created on that
        // path.
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Gives callers outside this class the splashContainer view found in onCreate.
     */
    public FrameLayout getSplashContainer() {
        return splashContainer;
    }
}
