package com.dorritra.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the framework's list layouts.
 */
public class CusListView extends ListView {

    public CusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
