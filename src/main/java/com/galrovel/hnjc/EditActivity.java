/*
 * Note editor where the user picks one of four note types and one of three levels, then types
 * content. Tapping save only shows an ad prompt, and confirming starts a rewarded video. The note
 * is written when an AdEvent with scene 1 arrives over EventBus. That event shows an interstitial
 * and calls saveNote, which appends an ItemBean to the JSON list stored under "bj-data" and closes
 * the screen after 500 ms. EventBus registration in onCreate and unregistration in onDestroy
 * bracket that subscription.
 */
package com.galrovel.hnjc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.galrovel.hnjc.bean.ItemBean;

import lib.common.base.storage.JsonUtils;
import lib.common.base.storage.SpUtils;
import app.ad.event.AdEvent;
import app.ad.sdk.AdFacade;
import lib.common.base.utils.AdCallback;
import lib.common.base.utils.AdHelper;
import lib.common.base.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private EditText contentEdit;
    private ImageView saveButton;
    private ImageView freeNoteView, timedNoteView, streamNoteView, disciplineNoteView;
    private ImageView importView, normalView, randomView;
    /**
     * Type codes written into each saved note. The defaults match the views preselected in
     * onCreate, and the intent extra "biJiType" can replace the type.
     */
    private String biJiType = "sxj";
    private String levelType = "import";
    /**
     * Starts at creation time, so saveNote also ignores a save within 3000 ms of opening the
     * screen, not only repeated saves.
     */
    private long lastSaveTime = System.currentTimeMillis();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_layout);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(v -> onBackClick(v));

        freeNoteView = findViewById(R.id.ivSxj);
        timedNoteView = findViewById(R.id.ivSkj);
        streamNoteView = findViewById(R.id.ivLsz);
        disciplineNoteView = findViewById(R.id.ivZlj);

        importView = findViewById(R.id.ivImport);
        normalView = findViewById(R.id.ivNormal);
        randomView = findViewById(R.id.ivRandom);

        saveButton = findViewById(R.id.ivSaveBtn);
        contentEdit = findViewById(R.id.edtContent);

        freeNoteView.setOnClickListener(this);
        timedNoteView.setOnClickListener(this);
        streamNoteView.setOnClickListener(this);
        disciplineNoteView.setOnClickListener(this);
        importView.setOnClickListener(this);
        normalView.setOnClickListener(this);
        randomView.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        freeNoteView.setSelected(true);
        importView.setSelected(true);

        Intent intent = getIntent();
        // Only a non-null extra replaces the default, so launching without it keeps "sxj".
        if (intent.getStringExtra("biJiType") != null) {
            biJiType = intent.getStringExtra("biJiType");
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void saveNote() {
        String content = contentEdit.getText().toString();

        // 验证内容是否为空
        if (content.isEmpty()) {
            // Empty text returns before the debounce, so it never updates lastSaveTime.
            ToastUtils.show("请输入内容");
            return;
        }

        // 防连续点击机制
        long currentTime = System.currentTimeMillis();
        // With lastSaveTime 10000, a call at 12500 gives a gap of 2500 < 3000 and the save is
        // silently dropped. At 13000 it proceeds and the stamp moves to 13000.
        if (currentTime - lastSaveTime < 3000) {
            return;
        }
        lastSaveTime = currentTime;

        // 创建笔记对象
        ItemBean note = new ItemBean();
        note.setBiJiType(biJiType);
        note.setLevelType(levelType);
        note.setCreateTime(System.currentTimeMillis());
        note.setContent(content);

        // 读取本地存储
        String existingJson = SpUtils.getInstance().getString("bj-data");
        // A missing or empty value means there is no list yet, so a fresh one-element list is
        // written instead of parsing.
        if (existingJson == null || existingJson.isEmpty()) {
            // 首次存储
            List<ItemBean> list = new ArrayList<>();
            list.add(note);
            String json = JsonUtils.toJson(list);
            SpUtils.getInstance().putString("bj-data", json);
            contentEdit.setText("");
            ToastUtils.show("保存成功");
            // This first-save branch clears the editor and closes after 500 ms. The append branch
            // below closes without clearing the text.
            new Handler().postDelayed(() -> finishAfterClear(), 500);
            return;
        }

        // 已有数据，追加
        List<ItemBean> noteList = JsonUtils.parseItemList(existingJson);
        noteList.add(note);
        String updatedJson = JsonUtils.toJson(noteList);
        SpUtils.getInstance().putString("bj-data", updatedJson);
        ToastUtils.show("保存成功");
        new Handler().postDelayed(() -> finishAfterSave(), 500);
    }

    private void finishAfterClear() {
        finish();
    }

    private void finishAfterSave() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadEvent(AdEvent event) {
        // Only scene 1 triggers a save, and other AdEvents are ignored here. The interstitial is
        // requested before saveNote, so an empty editor still shows the ad and then only the
        // prompt toast.
        if (event.getScene() == 1) {
            AdFacade.getInstance().showInterstitialAd(this, "pos1");
            saveNote();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSxj:
                freeNoteView.setSelected(true);
                timedNoteView.setSelected(false);
                streamNoteView.setSelected(false);
                disciplineNoteView.setSelected(false);
                biJiType = "sxj";
                // Picking the free note type also re-marks importView when levelType is "import".
                // The other type buttons leave the level views untouched.
                importView.setSelected("import".equals(levelType));
                break;
            case R.id.ivSkj:
                freeNoteView.setSelected(false);
                timedNoteView.setSelected(true);
                streamNoteView.setSelected(false);
                disciplineNoteView.setSelected(false);
                biJiType = "skj";
                break;
            case R.id.ivLsz:
                freeNoteView.setSelected(false);
                timedNoteView.setSelected(false);
                streamNoteView.setSelected(true);
                disciplineNoteView.setSelected(false);
                biJiType = "lsj";
                break;
            case R.id.ivZlj:
                freeNoteView.setSelected(false);
                timedNoteView.setSelected(false);
                streamNoteView.setSelected(false);
                disciplineNoteView.setSelected(true);
                biJiType = "zlj";
                break;
            case R.id.ivImport:
                importView.setSelected(true);
                normalView.setSelected(false);
                randomView.setSelected(false);
                levelType = "import";
                break;
            case R.id.ivNormal:
                importView.setSelected(false);
                normalView.setSelected(true);
                randomView.setSelected(false);
                levelType = "normal";
                break;
            case R.id.ivRandom:
                importView.setSelected(false);
                normalView.setSelected(false);
                randomView.setSelected(true);
                levelType = "random";
                break;
            case R.id.ivSaveBtn:
                // Nothing is saved here. Confirming only starts the rewarded video, and the note
                // is written later when onAdLoadEvent receives scene 1. Cancelling does nothing.
                AdHelper.showAdTipDialog(this, "您需要看一则广告获得答案提示", new AdCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        AdFacade.getInstance().showRewardVideoAd(EditActivity.this, "game-act");
                    }
                });
                break;
            default:
                break;
        }
    }
}
