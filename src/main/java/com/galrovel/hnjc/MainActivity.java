/*
 * Main screen with a two-page ViewPager, HomeFragment at index 0 and MineFragment at index 1,
 * switched by two bottom buttons. selectTab keeps the button selection in step with the page. It
 * also shows a draggable floating button that opens EditActivity, and a banner ad in flBanner. Any
 * NotifyEvent over EventBus jumps to page 1; registration happens in onCreate and unregistration
 * in onDestroy.
 */
package com.galrovel.hnjc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galrovel.hnjc.fragment.HomeFragment;
import com.galrovel.hnjc.fragment.MineFragment;
import com.galrovel.hnjc.views.DragFloatActionButton;
import com.galrovel.hnjc.views.HomePagerAdapter;
import com.galrovel.hnjc.views.NoScrollViewPager;

import lib.common.base.event.NotifyEvent;
import app.ad.sdk.AdFacade;
import lib.common.base.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private NoScrollViewPager viewPager;
    /**
     * List order fixes the page indices: 0 is home and 1 is mine. selectTab and setCurrentItem
     * rely on those numbers.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private LinearLayout homeButton;
    private LinearLayout myButton;
    private HomePagerAdapter pagerAdapter;
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    private FrameLayout bannerLayout;
    private DragFloatActionButton floatButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initViews();
    }

    @Override
    public void onResume() {
        // Reapplies configureScreen on every resume, in addition to the call BaseActivity makes in
        // onCreate.
        super.onResume();
        ScreenUtils.configureScreen(this);
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        homeButton = findViewById(R.id.homeButton);
        myButton = findViewById(R.id.myButton);
        bannerLayout = findViewById(R.id.flBanner);

        homeButton.setOnClickListener(this);
        myButton.setOnClickListener(this);

        homeFragment = new HomeFragment();
        mineFragment = new MineFragment();
        fragments.add(homeFragment);
        fragments.add(mineFragment);

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count (2) keeps both fragments alive when switching
        // pages.
        viewPager.setOffscreenPageLimit(fragments.size());

        // Only marks the home button. The pager already shows page 0 as its initial item.
        selectTab(0);

        floatButton = new DragFloatActionButton(this);
        floatButton.show();
        floatButton.setOnFloatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(new Intent(MainActivity.this, EditActivity.class));
            }
        });

        // 显示横幅广告
        AdFacade.getInstance().showBannerAd(this, bannerLayout);
    }

    private void selectTab(int idx) {
        // Index values other than 0 or 1 change nothing.
        if (idx == 0) {
            homeButton.setSelected(true);
            myButton.setSelected(false);
        }
        if (idx == 1) {
            homeButton.setSelected(false);
            myButton.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeButton:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                selectTab(0);
                // selectTab and setCurrentItem are called together. Either one alone would leave
                // the buttons and the visible page out of step.
                viewPager.setCurrentItem(0);
                break;
            case R.id.myButton:
                if (homeFragment == null) {
                    mineFragment = new MineFragment();
                }
                selectTab(1);
                viewPager.setCurrentItem(1);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyEvent(NotifyEvent event) {
        selectTab(1);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
