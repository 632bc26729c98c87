/*
 * Base for whatever supplies a CommonNavigator's titles and indicator. It holds a
 * DataSetObservable so registered navigators rebuild when notifyDataSetChanged is called.
 */
package com.dorritra.framework.view.tablayout.apdater;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.dorritra.framework.view.tablayout.interfaces.IPagerIndicator;
import com.dorritra.framework.view.tablayout.interfaces.IPagerTitleView;

/**
 * Supplies the tab titles and the indicator of a CommonNavigator.
 */
public abstract class CommonNavigatorAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    /** @return the indicator, or null for none */
    public abstract IPagerIndicator getIndicator(Context context);

    public final void notifyDataSetChanged() {
        // Calls onChanged on every registered observer, and for a CommonNavigator that rebuilds
        // all titles and the indicator.
        observable.notifyChanged();
    }

    public final void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
}
