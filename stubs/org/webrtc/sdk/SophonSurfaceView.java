// Stand-in for AliRTC's SophonSurfaceView: a plain SurfaceView (no video is rendered here).
package org.webrtc.sdk;

import android.content.Context;
import android.view.SurfaceView;

public class SophonSurfaceView extends SurfaceView {
    public SophonSurfaceView(Context context) {
        super(context);
    }
}
