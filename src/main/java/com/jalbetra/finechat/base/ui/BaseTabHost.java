/*
 * Hosts fragment tabs on a TabHost. addTab records each tab's fragment class and arguments.
 * showTab then builds one transaction that hides every other tab's fragment and either creates or
 * shows the selected one. The host registers itself as TabHost's listener, keeps the caller's
 * listener aside, and forwards each change after switching. Fragments switch only while the host
 * is attached to a window. setup must run before addTab, because addTab reads the context and
 * fragment manager that setup stores.
 */
package com.jalbetra.finechat.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A TabHost whose tabs are fragments: each is added once, then tabs switch by hiding and showing
 * them, so a page keeps its view and state.
 */
public class BaseTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * One record per tab; fragment stays null until the tab is first shown or found again in the
     * fragment manager.
     */
    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private final List<TabInfo> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private OnTabChangeListener mOnTabChangeListener;
    private boolean mAttached;

    public BaseTabHost(Context context) {
        this(context, null);
    }

    public BaseTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Routes TabHost's change events here; the public override below only stores the caller's
        // listener, so super's setter must be used.
        super.setOnTabChangedListener(this);
    }

    /** The layout holds the TabWidget (android:id/tabs) and android:id/tabcontent. */
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        // Stored only: onTabChanged calls it after the fragment switch.
        mOnTabChangeListener = l;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost needs content for each tab; an empty View satisfies it, since the pages live in
        // the fragment container.
        tabSpec.setContent(tag -> new View(mContext));
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // After a re-creation the fragment manager already holds the tab's fragment.
        info.fragment = mFragmentManager.findFragmentByTag(info.tag);
        mTabs.add(info);
        // When TabHost selects the first tab added, onTabChanged runs; while unattached it only
        // notifies the listener.
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before showing, so later tab changes switch fragments at once.
        mAttached = true;
        // A fragment's view is attached before its onViewCreated sets this host up.
        if (mFragmentManager != null) showTab(getCurrentTabTag());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Changes made while detached only notify the listener; the next attach shows whichever
        // tab is current then.
        mAttached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mAttached) {
            showTab(tabId);
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }

    private void showTab(String tabId) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (TabInfo tab : mTabs) {
            // Every non-selected tab with a fragment is hidden, not removed, so its view and state
            // survive.
            if (!tab.tag.equals(tabId)) {
                if (tab.fragment != null) ft.hide(tab.fragment);
            } else if (tab.fragment == null) {
                // Created through the manager's FragmentFactory from the class name, the same way
                // the manager recreates fragments after a restart.
                tab.fragment = mFragmentManager.getFragmentFactory().instantiate(mContext.getClassLoader(), tab.clss.getName());
                tab.fragment.setArguments(tab.args);
                // Added under the tab's tag, which is how addTab finds the fragment again after
                // re-creation.
                ft.add(mContainerId, tab.fragment, tab.tag);
            } else {
                ft.show(tab.fragment);
            }
        }
        // commit is asynchronous; the hides and the show apply together on a later main-thread
        // pass.
        ft.commit();
    }
}
