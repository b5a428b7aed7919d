/*
 * Application class that holds a static reference to itself, set in onCreate, plus a list of
 * activities that BaseActivity adds and removes. finishAll walks that list. onCreate also
 * initialises SpUtils and ToastUtils, which the activities use for storage and toasts.
 */
package com.galrovel.hnjc;

import android.app.Activity;
import android.app.Application;

import lib.common.base.storage.SpUtils;
import lib.common.base.utils.ToastUtils;

import java.util.LinkedList;
import java.util.List;

public class BaseApplication extends Application {

    /**
     * Assigned only in onCreate, so getInstance returns null if it is called before the
     * application is created.
     */
    private static BaseApplication instance;
    private List<Activity> activities = new LinkedList<Activity>();

    public static BaseApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        this.activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        this.activities.remove(activity);
    }

    /**
     * Finishes every activity added and not yet destroyed, then System.exit(0) ends the process, so
     * nothing after this call runs.
     */
    public void finishAll() {
        for (Activity activity : this.activities) {
            activity.finish();
        }
        // 退出
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SpUtils.init(this);
        ToastUtils.init(this);
    }

}
