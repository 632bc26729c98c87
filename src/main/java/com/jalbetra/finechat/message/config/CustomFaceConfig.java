/*
 * Collects custom face groups through a chainable add method. The list is created lazily on the
 * first add, so getFaceGroups returns null until at least one group has been added.
 */
package com.jalbetra.finechat.message.config;

import com.jalbetra.finechat.message.face.CustomFaceGroup;

import java.util.ArrayList;
import java.util.List;

public class CustomFaceConfig {

    private List<CustomFaceGroup> mFaceConfigs;

    /**
     * 新增一个表情组
     *
     * @param faceConfig 新增的表情组
     */
    public CustomFaceConfig addFaceGroup(CustomFaceGroup faceConfig) {
        if (mFaceConfigs == null) {
            mFaceConfigs = new ArrayList<>();
        }
        mFaceConfigs.add(faceConfig);
        return this;
    }

    public List<CustomFaceGroup> getFaceGroups() {
        return mFaceConfigs;
    }
}
