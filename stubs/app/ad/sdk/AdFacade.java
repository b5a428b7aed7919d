/*
 * Stand-in for the ad service's facade (no ad network here): ads are switched on, the splash closes at
 * once, a rewarded video counts as watched to its end, and the banner is one placeholder view.
 */
package app.ad.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ad.event.AdEvent;

import org.greenrobot.eventbus.EventBus;

public class AdFacade {

    private static final AdFacade INSTANCE = new AdFacade();

    public static AdFacade getInstance() {
        return INSTANCE;
    }

    /**
     * 1: ads are switched on.
     */
    public int getSwitchState() {
        return 1;
    }

    public void showSplashAd(Activity activity) {
        EventBus.getDefault().post(new AdEvent(0));
    }

    public void showRewardVideoAd(Activity activity, String posId) {
        EventBus.getDefault().post(new AdEvent(1));
    }

    public void showInterstitialAd(Activity activity, String posId) {
        Log.d("AdSdk", "interstitial " + posId + " (stand-in: nothing shown)");
    }

    public void showBannerAd(Activity activity, FrameLayout container) {
        TextView banner = new TextView(activity);
        banner.setText("广告");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.rgb(0xF2, 0xE6, 0xC8));
        container.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * activity.getResources().getDisplayMetrics().density)));
    }
}
