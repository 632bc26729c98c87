/*
 * Builds an Intent aimed at a given activity class and starts it from the application context
 * returned by BaseApplication.
 */
package com.dorritra.framework.utils;

import android.content.Intent;

import com.dorritra.framework.BaseApplication;

public class IntentUtils extends Intent {

   public IntentUtils setClass(Class<?> cls) {
      // NEW_TASK is needed because the launch goes through the application context, not an
      // activity.
      super.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      super.setClass(BaseApplication.Companion.getMApplication(), cls);
      return this;
   }

   public void start() {
      BaseApplication.Companion.getMApplication().startActivity(this);
   }
}
