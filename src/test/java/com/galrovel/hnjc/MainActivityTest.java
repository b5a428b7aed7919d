/*
 * Robolectric tests drive MainActivity through its two tabs, the home list of notes, the mine page
 * and the floating button. Notes and login state are seeded by writing them into SpUtils before
 * launch, so the activity finds them when it builds its lists. The helpers read view text, find
 * the drag button among the views the shadow window manager holds, and send single touch events.
 * Each touch event is followed by idling the main looper, so posted work is done before the
 * assertions run.
 */
package com.galrovel.hnjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrovel.hnjc.bean.ItemBean;
import com.galrovel.hnjc.views.DragFloatActionButton;

import lib.common.base.storage.JsonUtils;
import lib.common.base.storage.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestCase {

    /**
     * Builds one note per type, in argument order, and replaces any stored list under "bj-data"
     * with them. Each note has level "normal" and content "note " plus its index, which lets tests
     * match rows to notes by position.
     */
    static void storeNotes(String... types) {
        List<ItemBean> notes = new ArrayList<>();
        for (String type : types) {
            ItemBean note = new ItemBean();
            note.setBiJiType(type);
            note.setLevelType("normal");
            // The size is read before the add, so it is this note's index: the third type gets
            // "note 2".
            note.setContent("note " + notes.size());
            notes.add(note);
        }
        SpUtils.getInstance().putString("bj-data", JsonUtils.toJson(notes));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The button is held by the window manager rather than by the activity's layout, so
     * findViewById cannot reach it. This scans the views the shadow recorded and gives null when
     * no such button was added.
     */
    private static DragFloatActionButton floatButton(MainActivity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (view instanceof DragFloatActionButton) {
                return (DragFloatActionButton) view;
            }
        }
        return null;
    }

    /**
     * Down time and event time are the same, and the meta state is 0. Idling the main looper
     * afterwards runs what the handler posted, such as snapping the button or starting an
     * activity, before the caller checks.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsSwitchPagesAndMoreOpensTheMinePage() {
        // The home tab starts out selected. tvMore must move the pager to page 1 and select the
        // mine tab, just as myButton does.
        MainActivity activity = launch(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertTrue(activity.findViewById(R.id.homeButton).isSelected());
        click(activity, R.id.myButton);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.myButton).isSelected());
        assertFalse(activity.findViewById(R.id.homeButton).isSelected());
        click(activity, R.id.homeButton);
        assertEquals(0, pager.getCurrentItem());
        click(activity, R.id.tvMore);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.myButton).isSelected());
        // After the switch, the banner frame holds exactly one child.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.flBanner)).getChildCount());
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void homeTabShowsTitleAndTheFirstThreeNotesWithRanks() {
        // Five notes are stored, but the home list shows only the first three, in stored order.
        storeNotes("sxj", "skj", "lsj", "zlj", "sxj");
        MainActivity activity = launch(MainActivity.class);
        // Lets posted list updates finish before the rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.tvTitle));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] labels = {"--随心记", "--时空记", "--流水记"};
        int[] ranks = {R.mipmap.first, R.mipmap.second, R.mipmap.third};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(labels[i], text(row, R.id.tvTitle));
            assertEquals("note " + i, text(row, R.id.tvContent));
            ImageView rank = row.findViewById(R.id.ivNumber);
            // Checks the rank image through the resource id that the shadow records the drawable
            // was created from: first, second and third.
            assertEquals(ranks[i], shadowOf(rank.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void homeIconsOpenTheEditorWithTheirType() {
        MainActivity activity = launch(MainActivity.class);
        // The icons and types arrays are parallel: each click must start a screen whose "biJiType"
        // extra is the type at the same index.
        int[] icons = {R.id.ivSxj, R.id.ivSkjl, R.id.ivLsz, R.id.ivZlSh};
        String[] types = {"sxj", "skj", "lsj", "zlj"};
        for (int i = 0; i < icons.length; i++) {
            click(activity, icons[i]);
            assertEquals(types[i], nextStarted(activity).getStringExtra("biJiType"));
        }
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void mineTabListsAllNotesForTheLoggedInAccount() {
        SpUtils.getInstance().putBoolean("login-state", true);
        SpUtils.getInstance().putString("account-info", "amy");
        // The fifth type, "other", is none of the four known ones. It still gets a row, and the
        // labels below show it under "--自律记", the same label as "zlj".
        storeNotes("sxj", "skj", "lsj", "zlj", "other");
        MainActivity activity = launch(MainActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals("amy", text(activity, R.id.tvName));
        assertEquals("退出登录", text(activity, R.id.tvLoginBtn));
        // The count covers all five stored notes, including the unknown type.
        assertEquals("已发表5篇笔记", text(activity, R.id.tvCount));
        RecyclerView list = activity.findViewById(R.id.bjRecycleView);
        assertEquals(5, list.getAdapter().getItemCount());
        String[] labels = {"--随心记", "--时空记", "--流水记", "--自律记", "--自律记"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], text(list.getChildAt(i), R.id.tvTitle));
            // Only the first three rows show a rank image. Rows 3 and 4 must have ivNumber hidden.
            assertEquals(i < 3, list.getChildAt(i).findViewById(R.id.ivNumber).getVisibility() == View.VISIBLE);
        }
        click(activity, R.id.csSettings);
        assertEquals(".SettingsActivity", nextStartedName(activity));
        // While logged in, this button logs out: it must open LoginActivity and clear the login
        // flag, the account and the password.
        click(activity, R.id.tvLoginBtn);
        assertEquals(".LoginActivity", nextStartedName(activity));
        // The default true makes this fail if the key were simply missing, so it proves that false
        // was written.
        assertFalse(SpUtils.getInstance().getBoolean("login-state", true));
        assertEquals("", SpUtils.getInstance().getString("account-info"));
        assertEquals("", SpUtils.getInstance().getString("password-info"));
    }

    @Test
    public void mineTabShowsANoteSavedInTheEditorOnReturn() {
        // A controller is kept, instead of using launch, so the test can pause and resume the same
        // activity itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no login stored, the button offers to log in.
        assertEquals("立即登录", text(main.get(), R.id.tvLoginBtn));
        // Pausing before the save makes the resume a real return to this screen, which is when the
        // mine list must pick up the new note.
        main.pause();
        EditActivityTest.saveNote("first note");
        main.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("已发表1篇笔记", text(main.get(), R.id.tvCount));
        RecyclerView list = main.get().findViewById(R.id.bjRecycleView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("first note", text(list.getChildAt(0), R.id.tvContent));
    }

    @Test
    public void floatButtonDragsSnapsToTheNearerEdgeAndTapsOpenTheEditor() {
        MainActivity activity = launch(MainActivity.class);
        DragFloatActionButton button = floatButton(activity);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The decor view's width after launch is the screen width that the button snaps against.
        int screenWidth = activity.getWindow().getDecorView().getWidth();

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 250, 200);
        // x is the pointer position minus where the press landed in the button: 250 − 10 = 240.
        assertEquals(240, params.x);
        touch(button, MotionEvent.ACTION_UP, 250, 200);
        // On release the button lands against the right edge. A drag is not a tap, so nothing is
        // started.
        assertEquals(screenWidth - params.width, params.x);
        assertNull(nextStarted(activity));

        touch(button, MotionEvent.ACTION_DOWN, 40, 10);
        // Pressing at 40 and moving to 10 puts x at 10 − 40 = −30, left of centre, so the release
        // snaps it to 0.
        touch(button, MotionEvent.ACTION_MOVE, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, params.x);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of only 10 by 5 pixels counts as a tap. The button stays at the left edge and the
        // editor opens.
        touch(button, MotionEvent.ACTION_MOVE, 20, 15);
        touch(button, MotionEvent.ACTION_UP, 20, 15);
        assertEquals(0, params.x);
        assertEquals(".EditActivity", nextStartedName(activity));
    }
}
