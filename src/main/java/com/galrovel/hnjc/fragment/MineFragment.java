/*
 * Profile tab that shows the login state, the stored account name, a count of stored notes and the
 * full note list. onViewCreated wires the views and adapter, sets the button label from the
 * "login-state" flag and loads the notes. onResume reloads the notes from the "bj-data" preference
 * so the count and list stay current. The button runs logout and opens the login screen, and the
 * settings row opens SettingsActivity.
 */
package com.galrovel.hnjc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrovel.hnjc.LoginActivity;
import com.galrovel.hnjc.R;
import com.galrovel.hnjc.SettingsActivity;
import com.galrovel.hnjc.bean.ItemBean;
import com.galrovel.hnjc.views.ItemAdapter;

import lib.common.base.storage.JsonUtils;
import lib.common.base.storage.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class MineFragment extends Fragment {

    private ConstraintLayout settingsLayout;
    private TextView nameText;
    private TextView countText;
    private boolean loggedIn;
    private RecyclerView notesRecycler;
    private ItemAdapter adapter;
    private String rawData;
    private TextView loginButton;
    /**
     * This list is passed to ItemAdapter by reference, so loadNotes refills it in place.
     */
    private List<ItemBean> items = new ArrayList<>();


    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @org.jetbrains.annotations.Nullable ViewGroup container, @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the stored notes afresh, so a note saved in the editor shows on return.
        loadNotes();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countText = view.findViewById(R.id.tvCount);
        nameText = view.findViewById(R.id.tvName);
        loginButton = view.findViewById(R.id.tvLoginBtn);
        notesRecycler = view.findViewById(R.id.bjRecycleView);
        settingsLayout = view.findViewById(R.id.csSettings);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        notesRecycler.setLayoutManager(linearLayoutManager);
        adapter=new ItemAdapter(getActivity(),items);
        notesRecycler.setAdapter(adapter);

        // Whatever the label says, a click goes to logout.
        loginButton.setOnClickListener(view1 -> logout(view1));

        settingsLayout.setOnClickListener(view1 -> openSettings(view1));

        // The flag is read only when the view is created, so the label does not change on resume.
        loggedIn = SpUtils.getInstance().getBoolean("login-state", false);

        if (!loggedIn) {

            loginButton.setText("立即登录");

        } else {
            loginButton.setText("退出登录");

            String accountInfo = SpUtils.getInstance().getString("account-info");

            nameText.setText(accountInfo);

        }


        // If no data is stored, returning here leaves the count text unset. onResume, which
        // follows, reaches the same null check and also returns.
        rawData = SpUtils.getInstance().getString("bj-data");

        if (null == rawData) {
            return;
        }

        List<ItemBean> notes = JsonUtils.parseItemList(rawData);

        if (null != notes) {
            countText.setText("已发表" + notes.size() + "篇笔记");
        }


        loadNotes();


    }

    /**
     * Unlike the home tab, this copies every stored note. With seven notes the count text contains
     * 7 and the adapter shows all seven, with rank icons on the first three.
     */
    private void loadNotes() {

        rawData = SpUtils.getInstance().getString("bj-data");

        if (null == rawData) {
            return;
        }

        List<ItemBean> notes = JsonUtils.parseItemList(rawData);

        countText.setText("已发表" + notes.size() + "篇笔记");

        items.clear();

        items.addAll(notes);

        adapter.notifyDataSetChanged();

    }

    /**
     * getActivity returns null once the fragment is detached, and the intent below needs it.
     */
    private void logout(View view) {


        if (null == getActivity()) {
            return;
        }

        // Resets the keys that onViewCreated reads back ("login-state" and "account-info") and
        // also clears the stored password.
        SpUtils.getInstance().putBoolean("login-state", false);
        SpUtils.getInstance().putString("account-info", "");
        SpUtils.getInstance().putString("password-info", "");

        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));

    }

    private void openSettings(View view) {

        getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));

    }

}
