/*
 * Base for the app's activities: onCreate applies the ScreenUtils screen and window setup and
 * registers the activity with BaseApplication, and onDestroy removes it, so the shared list tracks
 * created, undestroyed activities while subclasses call super.
 */
package com.galrovel.hnjc;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import lib.common.base.utils.ScreenUtils;

/**
 * 基类 所有Activity都要继承于此
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.configureScreen(this);
        ScreenUtils.configureWindow(this);

        // 每个Activity创建时 添加到BaseApplication中
        BaseApplication.getInstance().addActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
    }

}
