// Stand-in for Pangle's ad image (never produced: the stand-in has no ads).
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    String getImageUrl();
    boolean isValid();
}
