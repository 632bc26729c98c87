// Stand-in for Pangle's native ad (never produced: the stand-in has no ads).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface TTNativeAd {
    String getTitle();
    String getDescription();
    Bitmap getAdLogo();
    int getInteractionType();
    int getImageMode();
    List<TTImage> getImageList();
    View getAdView();
    void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, View dislikeView, AdInteractionListener listener);
    void setActivityForDownloadApp(Activity activity);
    void setDownloadListener(TTAppDownloadListener listener);
    TTAdDislike getDislikeDialog(Activity activity);
    DownloadStatusController getDownloadStatusController();

    interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);
        void onAdCreativeClick(View view, TTNativeAd ad);
        void onAdShow(TTNativeAd ad);
    }
}
