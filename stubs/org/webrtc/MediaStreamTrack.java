// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    final String kind;
    public boolean enabled = true, disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }
    public boolean setEnabled(boolean enabled) { this.enabled = enabled; return true; }
    public void dispose() { disposed = true; }
}
