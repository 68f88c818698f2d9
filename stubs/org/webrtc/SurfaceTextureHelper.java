// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String name, EglBase.Context context) { return new SurfaceTextureHelper(); }

    public void dispose() {}
}
