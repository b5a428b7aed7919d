/*
 * Home tab that lists up to three stored notes and opens the note editor with a type code when one
 * of four icons is tapped. onViewCreated builds the views and adapter through initViews, and then
 * onResume calls loadItems, which refills the shared items list from the "bj-data" preference
 * string and notifies the adapter. The fragment registers with EventBus when its view is created,
 * unregisters in onDestroy, and posts a NotifyEvent when the "more" text is tapped.
 */
package com.galrovel.hnjc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrovel.hnjc.BaseApplication;
import com.galrovel.hnjc.EditActivity;
import com.galrovel.hnjc.R;
import com.galrovel.hnjc.bean.ItemBean;
import com.galrovel.hnjc.views.ItemAdapter;

import lib.common.base.event.BaseEvent;
import lib.common.base.event.NotifyEvent;

import lib.common.base.storage.JsonUtils;
import lib.common.base.storage.SpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment {

    private ImageView freeNoteIcon;
    private ImageView timedNoteIcon;
    private ImageView streamNoteIcon;
    private ImageView disciplineNoteIcon;
    private TextView moreText;

    private RecyclerView recyclerView;
    /**
     * The same list object is handed to ItemAdapter, so loadItems must change it in place (clear,
     * then add) rather than assign a new list, or the adapter would keep showing the old one.
     */
    private List<ItemBean> items = new ArrayList<>();
    private ItemAdapter adapter;


    /**
     * Unregistering here rather than when the view is destroyed pairs with the isRegistered guard
     * in onViewCreated, which stops a recreated view from registering twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * onResume runs after onViewCreated, so the adapter already exists when loadItems notifies it;
     * reloading on every resume picks up notes saved in the editor.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    private TextView titleText;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // EventBus throws if a subscriber that is already registered registers again, and this
        // method runs again whenever the view is recreated for the same fragment instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


    }

    private void loadItems() {
        String itemsJson = SpUtils.getInstance().getString("bj-data");

        // With nothing stored, the list keeps whatever it held before and the adapter is not
        // notified.
        if (null == itemsJson) {
            return;
        }

        List<ItemBean> storedItems = JsonUtils.parseItemList(itemsJson);

        items.clear();

        // only the first three notes are shown on the home page
        if (storedItems.size() > 3) {
            // For example, five stored notes yield notes 0, 1 and 2, while two stored notes are
            // copied as they are.
            items.add(storedItems.get(0));
            items.add(storedItems.get(1));
            items.add(storedItems.get(2));
        } else {
            items.addAll(storedItems);
        }

        adapter.notifyDataSetChanged();

    }

    private void initViews(View view) {
        titleText = view.findViewById(R.id.tvTitle);

        titleText.setText(BaseApplication.getInstance().getResources().getString(R.string.app_name));

        freeNoteIcon = view.findViewById(R.id.ivSxj);
        timedNoteIcon = view.findViewById(R.id.ivSkjl);
        streamNoteIcon = view.findViewById(R.id.ivLsz);
        disciplineNoteIcon = view.findViewById(R.id.ivZlSh);
        moreText = view.findViewById(R.id.tvMore);


        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ItemAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);



        // All four icons share one Intent, and each click overwrites its "biJiType" extra before
        // starting the editor, so only the latest code is sent.
        final Intent intent = new Intent(getActivity(), EditActivity.class);

        freeNoteIcon.setOnClickListener(view1 -> openFreeNote(intent, view1));

        timedNoteIcon.setOnClickListener(view1 -> openTimedNote(intent, view1));

        streamNoteIcon.setOnClickListener(view1 -> openStreamNote(intent, view1));

        disciplineNoteIcon.setOnClickListener(view1 -> openDisciplineNote(intent, view1));

        // This does not navigate itself. It posts NotifyEvent for whichever subscriber handles
        // switching to the full list.
        moreText.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new NotifyEvent());
        });
    }

    private void openFreeNote(Intent intent, View view) {

        // The four handlers differ only in the code they send: sxj, skj, lsj or zlj, the same
        // codes ItemAdapter maps to labels.
        intent.putExtra("biJiType", "sxj");
        startActivity(intent);


    }

    private void openTimedNote(Intent intent, View view) {

        intent.putExtra("biJiType", "skj");
        startActivity(intent);


    }

    private void openStreamNote(Intent intent, View view) {

        intent.putExtra("biJiType", "lsj");
        startActivity(intent);


    }

    private void openDisciplineNote(Intent intent, View view) {

        intent.putExtra("biJiType", "zlj");
        startActivity(intent);

    }


    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @org.jetbrains.annotations.Nullable ViewGroup container, @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEvent baseEvent) {

    }
}
