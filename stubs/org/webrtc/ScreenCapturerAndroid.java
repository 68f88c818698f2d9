// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    public static ScreenCapturerAndroid last;
    public final MediaProjection.Callback callback;
    public int width, height;
    public boolean capturing;

    public ScreenCapturerAndroid(Intent data, MediaProjection.Callback callback) {
        this.callback = callback;
        last = this;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}

    /**
     * Records the size only; no frames are produced and fps is ignored.
     */
    public void startCapture(int width, int height, int fps) {
        changeCaptureFormat(width, height, fps);
        capturing = true;
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
    }

    public void stopCapture() { capturing = false; }
    public void dispose() {}
}
