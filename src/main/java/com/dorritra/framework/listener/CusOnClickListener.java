package com.dorritra.framework.listener;

import android.os.Bundle;
import android.view.View;

/**
 * Click of a title-bar control; the second form carries data of the click.
 */
public interface CusOnClickListener {
    void onClick(View v);

    void onClick(View v, Bundle bundle);
}
