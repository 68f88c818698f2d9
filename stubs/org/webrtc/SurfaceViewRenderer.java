// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean released;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {}
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void release() { released = true; }

    @Override
    public void onFrame(VideoFrame frame) {}
}
