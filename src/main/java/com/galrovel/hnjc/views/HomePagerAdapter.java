/*
 * Pager adapter that serves fragments from a list supplied by the caller. A null list gives a
 * count of zero, and getItem then returns a blank Fragment instead of indexing into the list.
 */
package com.galrovel.hnjc.views;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter {


    private List<Fragment>  fragments;



    public HomePagerAdapter(FragmentManager fm, List<Fragment>  fragments) {
        super(fm);

        this.fragments=fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments == null ? new Fragment() : fragments.get(position);
    }

    /**
     * Returning null means the adapter saves no state of its own.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
