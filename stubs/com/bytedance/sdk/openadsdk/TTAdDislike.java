// Stand-in for Pangle's dislike dialog (never produced: the stand-in has no ads).
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    void setDislikeInteractionCallback(DislikeInteractionCallback callback);

    void showDislikeDialog();

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);
        void onCancel();
    }
}
