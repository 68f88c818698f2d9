// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public class VideoSource extends MediaSource {
    public static VideoSource last;
    public int width, height, fps;

    public CapturerObserver getCapturerObserver() { return new CapturerObserver() {}; }

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
