// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() { return width; }
    public int getRotatedHeight() { return height; }
}
