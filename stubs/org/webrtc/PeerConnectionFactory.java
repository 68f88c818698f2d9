// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import android.content.Context;
import java.util.List;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        /**
         * The codec factories are ignored.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * Does nothing here; the real call loads and initializes the native library.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> servers, PeerConnection.Observer observer) {
        return new PeerConnection(servers, observer);
    }
    public VideoSource createVideoSource(boolean screencast) { return VideoSource.last = new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    /**
     * Returns a fixed codec list.
     */
    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType type) { return new RtpCapabilities("VP8", "VP9", "H264", "AV1"); }
}
