// Stand-in for GDT's splash ad listener.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADExposure();
    void onADDismissed();
    void onADPresent();
    void onNoAD(AdError error);
    void onADClicked();
    void onADTick(long millisUntilFinished);
}
