package com.zenvetia.viatalkbt.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvetia.viatalkbt.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * The main pager's pages: exactly the fragment instances in the given list (Global.mFragmentList),
 * so what MainActivity calls on them reaches the pages shown. Each instance gets its own item id,
 * so a fragment that the FragmentManager kept from an earlier activity is never shown in place
 * of the list's own.
 */
public class PPFragmentAdapter extends FragmentPagerAdapter {
    private final ArrayList<BaseFragment> mFragmentList;

    public PPFragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragmentList) {
        // Pages keep getting setUserVisibleHint calls as they come and go on screen.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags a kept fragment with this id, so a new instance gets a new tag
        // and getItem is called for it.
        return System.identityHashCode(mFragmentList.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments no longer in the list return POSITION_NONE and are removed on
        // notifyDataSetChanged.
        int position = mFragmentList.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        // A null list shows no pages.
        return mFragmentList == null ? 0 : mFragmentList.size();
    }
}
