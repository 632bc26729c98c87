// Stand-in for JD Kepler's open-page status callback.
package com.kepler.jd.Listener;

public interface OpenAppAction {
    void onStatus(int status, String url);
}
