/*
 * Feeds a list view from a list of items, each row being an AbstractCard that the subclass builds
 * for the row's card type. getItemViewType reports that type, so a recycled row comes back only
 * for a position of the same type. getView either reuses that card or asks onCreateItemCard for a
 * new one, then fills it through setCardContent.
 */
package com.dorritra.framework.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorritra.framework.view.AbstractCard;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows are cards of several types; a row is reused only for a card of its type.
 */
public abstract class AbsCardAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mList = new ArrayList<>();

    public AbsCardAdapter(Context context) {
        mContext = context;
    }

    /**
     * Must return a value from 0 to getViewTypeCount() - 1, as BaseAdapter view types require.
     */
    public abstract int getItemCardType(int position);

    public abstract int getCardTypeCount();

    public abstract AbstractCard<T> onCreateItemCard(ViewGroup parent, int position, int type);

    public List<T> getList() {
        return mList;
    }

    /** Shows the given list itself, so later changes to it show after notifyDataSetChanged. */
    public void setList(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the shown list itself; the rows change only at the next notifyDataSetChanged.
     */
    public void clean() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // At least 1, since the list needs one view type even when the subclass reports 0.
        return Math.max(getCardTypeCount(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        return getItemCardType(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView comes from the scrap of this position's view type, so a reused
        // card was built for this type; e.g. rows of type 2 are handed back only for positions of
        // type 2.
        AbstractCard<T> card = convertView instanceof AbstractCard
                ? (AbstractCard<T>) convertView : onCreateItemCard(parent, position, getItemCardType(position));
        card.setCardContent(getItem(position), position, parent);
        return card;
    }
}
