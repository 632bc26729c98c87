package com.dorritra.framework.image.progress;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; Glide's compiler generates GlideApp and GlideRequest(s) from it.
 */
@GlideModule
public final class FrameworkGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
