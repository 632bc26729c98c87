/*
 * Feeds a ViewPager fragments and titles from two lists matched by index, with only the visible
 * fragment resumed.
 */
package com.jalbetra.finechat.base.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorritra.framework.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/** Pages of a tab ViewPager: one fragment and one title each. */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private List<BaseFragment> fragmentList = new ArrayList<>();
    private List<String> titleList = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        // Off-screen fragments stay at STARTED, and only the current page reaches RESUMED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public List<BaseFragment> getFragmentList() {
        return fragmentList;
    }

    public void setFragmentList(List<BaseFragment> fragmentList) {
        // The list is kept as given, not copied, and the pager sees a change only after
        // notifyDataSetChanged.
        this.fragmentList = fragmentList;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the fragments, so the title list needs at least as many
        // entries or getPageTitle throws.
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
