package com.dorritra.framework.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main thread that holds no reference to its creator.
 */
public class WeakHandler extends Handler {

    public WeakHandler() {
        super(Looper.getMainLooper());
    }
}
