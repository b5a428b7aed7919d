/*
 * Floating button placed in its own application window through the WindowManager; the user can
 * drag it, and it snaps to the left or right edge when released. The constructor inflates the
 * layout into the button itself, adds the button to the window near the bottom centre, and leaves
 * it hidden until show is called. onTouchEvent tracks the finger: movement past a threshold
 * becomes a drag handled by moveWithTouch, release after a drag calls snapToEdge, and release
 * without a drag calls the listener given to setOnFloatClickListener.
 */
package com.galrovel.hnjc.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;

import com.galrovel.hnjc.R;

import lib.common.base.utils.ScreenUtils;

public class DragFloatActionButton extends RelativeLayout {


    /**
     * snapToEdge picks only EDGE_LEFT or EDGE_RIGHT; the top and bottom cases in snapTo move y
     * instead of x.
     */
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;

    private static final int EDGE_TOP = 3;
    private static final int EDGE_BOTTOM = 4;
    /**
     * rawX and rawY are the finger's screen position, and downX and downY are its position inside
     * the button at ACTION_DOWN; their difference gives the window's top-left corner.
     */
    private float rawY;
    private float downX;
    private float rawX;
    private float downY;
    private int screenWidth;
    private int screenHeight;
    private boolean dragging;
    private WindowManager windowManager;
    private int buttonSize;
    private WindowManager.LayoutParams layoutParams;
    private OnClickListener clickListener;
    private ImageView iconView;


    public DragFloatActionButton(Activity activity) {
        super(activity);

        // Because this is passed as the root, inflate attaches the layout and returns this, so the
        // view added to the window below is the button itself, which updateViewLayout and
        // removeViewImmediate rely on.
        View baseView = LayoutInflater.from(activity).inflate(R.layout.drag_float_btn, this);
        iconView = baseView.findViewById(R.id.ivFloatIcon);

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel size from the dpi bucket. It sets the drag threshold, while the window itself is
        // 70dp square.
        buttonSize = densityToSize(displayMetrics.densityDpi);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        //窗口参数
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // LEFT|TOP makes x and y plain offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = ScreenUtils.dpToPx(activity, 70.0F);
        layoutParams.height = ScreenUtils.dpToPx(activity, 70.0F);
        // On a 1080 x 2000 px screen with a 210 px window, y is 1800 and x is 540 - 105 = 435,
        // which centres the button horizontally.
        layoutParams.y = (int) (screenHeight * 0.9);
        layoutParams.x = screenWidth / 2 - layoutParams.width / 2;

        windowManager.addView(baseView, layoutParams);
        hide();

    }

    /**
     * For example, 160 dpi gives 48, and 480 dpi falls through to 108.
     */
    private int densityToSize(int densityDpi) {

        int size;

        if (densityDpi <= 120) {
            size = 36;
        } else if (densityDpi <= 160) {
            size = 48;
        } else if (densityDpi <= 240) {
            size = 72;
        } else if (densityDpi <= 320) {
            size = 96;
        } else {
            size = 108;
        }

        return size;
    }


    //吸附到边缘
    private void snapToEdge() {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        int leftDistance = location[0];

        // Compares the left edge with where a centred view would start. With a 1080 px screen and
        // a 210 px view the cut is 435, so a left edge at 400 snaps left and one at 500 snaps
        // right.
        if (leftDistance < screenWidth / 2 - this.getWidth() / 2) {
            //吸附左边
            snapTo(EDGE_LEFT);
        } else {
            //吸附右边
            snapTo(EDGE_RIGHT);
        }
    }

    private void moveWithTouch() {
        //移动到当前手指位置
        layoutParams.x = (int) (rawX - downX);
        // Subtracting downX and downY keeps the touched point under the finger; the screenHeight /
        // 25 term lifts the window by a further 80 px on a 2000 px screen.
        layoutParams.y = (int) (rawY - downY - screenHeight / 25);
        //更新
        windowManager.updateViewLayout(this, layoutParams);
    }


    private void snapTo(int edge) {
        switch (edge) {
            case EDGE_LEFT:
                //移动到左边
                layoutParams.x = 0;
                break;
            case EDGE_TOP:
                layoutParams.y = 0;
                break;
            case EDGE_RIGHT:
                //移动到右边
                layoutParams.x = screenWidth - layoutParams.width;
                break;
            case EDGE_BOTTOM:
                layoutParams.y = screenHeight - buttonSize;
                break;
        }
        //更新
        windowManager.updateViewLayout(this, layoutParams);
    }


    public void remove() {
        hide();
        windowManager.removeViewImmediate(this);
    }

    public void hide() {

        setVisibility(GONE);
    }

    public void show() {
        if (isShown()) {
            return;
        }
        setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveWithTouch();
                } else {
                    // dragging only starts once the finger has moved a third of the button size
                    if (!(Math.abs(downX - event.getX()) > buttonSize / 3) &&
                            !(Math.abs(downY - event.getY()) > buttonSize / 3)) {
                        // Returning before dragging is set keeps small jitter counted as a tap.
                        return true;
                    }
                    moveWithTouch();
                }

                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    snapToEdge();
                } else {
                    Log.d("FloatBtn", "onTouchEvent:12 ");
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                }
                dragging = false;
                // Resetting here makes the next gesture start as a possible tap.
                downX = downY = 0;
                break;
        }
        return true;
    }

    public void setBackgroundImg(@DrawableRes int drawableRes) {
        iconView.setImageDrawable(getResources().getDrawable(drawableRes));
    }

    public void setOnFloatClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }
}
