/*
 * Exercises the note editor. The tests pick type and level icons, enter content, press save and
 * answer the ad tip dialog. Confirming stores the note in the "bj-data" JSON list, shows a toast
 * and closes the screen 500 ms later. Icon clicks act at once. A save pressed within the first 3
 * s, with empty content, or cancelled stores nothing. Notes default to type sxj and level import
 * unless the icons or the opening intent say otherwise.
 */
package com.galrovel.hnjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galrovel.hnjc.bean.ItemBean;

import lib.common.base.storage.JsonUtils;
import lib.common.base.storage.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EditActivityTest extends AppTestCase {

    /**
     * The biJiType extra presets the note type that the editor opens with.
     */
    private static EditActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("biJiType", type);
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    /**
     * Writes the content, presses save and answers the ad tip dialog.
     */
    private static void pressSave(EditActivity activity, String content, int button) {
        ((EditText) activity.findViewById(R.id.edtContent)).setText(content);
        click(activity, R.id.ivSaveBtn);
        // The tip dialog appears on every save press, even an early or empty one; only the answer
        // to it decides what happens.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您需要看一则广告获得答案提示", shadowOf(tip).getMessage());
        tip.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A shortcut that saves one note with the default type and level, past the click interval.
     */
    static EditActivity saveNote(String content) {
        EditActivity activity = launch(EditActivity.class);
        waitPastClickInterval();
        pressSave(activity, content, DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    private static List<ItemBean> stored() {
        String json = SpUtils.getInstance().getString("bj-data");
        // Null means the key was never written.
        return json == null ? null : JsonUtils.parseItemList(json);
    }

    @Test
    public void watchingTheRewardVideoSavesTheNoteAndCloses() {
        EditActivity activity = launch(EditActivity.class);
        // These icon clicks come before the 3 s wait and still count, so only saving is held back.
        click(activity, R.id.ivSkj);
        click(activity, R.id.ivRandom);
        waitPastClickInterval();
        pressSave(activity, "hello", DialogInterface.BUTTON_POSITIVE);
        List<ItemBean> notes = stored();
        assertEquals(1, notes.size());
        assertEquals("hello", notes.get(0).getContent());
        assertEquals("skj", notes.get(0).getBiJiType());
        assertEquals("random", notes.get(0).getLevelType());
        assertTrue(notes.get(0).getCreateTime() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The close is delayed: still open right after saving, finishing after 500 ms of looper
        // time.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondNoteIsAppendedWithTheTypeItWasOpenedWith() {
        // The first note takes the defaults, type sxj.
        saveNote("first");
        EditActivity second = open("zlj");
        waitPastClickInterval();
        pressSave(second, "second", DialogInterface.BUTTON_POSITIVE);
        List<ItemBean> notes = stored();
        assertEquals(2, notes.size());
        assertEquals("first", notes.get(0).getContent());
        assertEquals("sxj", notes.get(0).getBiJiType());
        // The type comes from the extra, while the level falls back to import.
        assertEquals("zlj", notes.get(1).getBiJiType());
        assertEquals("import", notes.get(1).getLevelType());
    }

    @Test
    public void typeAndLevelIconsSelectOneOfEach() {
        EditActivity activity = launch(EditActivity.class);
        int[] types = {R.id.ivSxj, R.id.ivSkj, R.id.ivLsz, R.id.ivZlj};
        int[] levels = {R.id.ivImport, R.id.ivNormal, R.id.ivRandom};
        for (int[] group : new int[][] {types, levels}) {
            for (int chosen : group) {
                click(activity, chosen);
                for (int id : group) {
                    // Example: clicking ivLsz selects it and leaves ivSxj, ivSkj and ivZlj
                    // unselected; the level group behaves the same way.
                    assertEquals(id == chosen, activity.findViewById(id).isSelected());
                }
            }
        }
    }

    @Test
    public void emptyContentCancelAndAnEarlySaveStoreNothing() {
        EditActivity activity = launch(EditActivity.class);
        // Confirmed before 3 s have passed, so the save does nothing and shows no toast.
        pressSave(activity, "too early", DialogInterface.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        waitPastClickInterval();
        // Empty content is rejected only after the dialog is confirmed, with a prompt toast.
        pressSave(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        pressSave(activity, "cancelled", DialogInterface.BUTTON_NEGATIVE);
        // Null shows that none of the three attempts wrote the key.
        assertNull(stored());
        assertFalse(activity.isFinishing());
    }
}
