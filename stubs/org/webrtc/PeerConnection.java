// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Descriptions list the transceivers and the data channel; both set make ICE connect and the channel open.
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState state);
        void onIceCandidate(IceCandidate candidate);
        void onDataChannel(DataChannel channel);
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public List<String> urls;
        public String username = "";
        public String password = "";

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final IceServer server = new IceServer();

            Builder(List<String> urls) { server.urls = urls; }

            public Builder setUsername(String username) { server.username = username; return this; }
            public Builder setPassword(String password) { server.password = password; return this; }
            public IceServer createIceServer() { return server; }
        }
    }

    // The last connection made.
    public static PeerConnection last;
    public final List<IceServer> servers;
    public final List<RtpTransceiver> transceivers = new ArrayList<>();
    public final List<IceCandidate> candidates = new ArrayList<>();
    public DataChannel channel;
    public VideoTrack remoteVideo;
    public boolean disposed;
    private final Observer observer;
    private final Set<String> remoteKinds = new HashSet<>();
    public SessionDescription local, remote;
    private boolean connected;

    PeerConnection(List<IceServer> servers, Observer observer) {
        this.servers = servers;
        this.observer = observer;
        last = this;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) { return channel = new DataChannel(); }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)).getSender();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(track, init.direction, false);
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * Offer and answer are built and reported synchronously from the transceivers and channel; the
     * real engine reports them asynchronously on its own thread.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) { describe(observer, SessionDescription.Type.OFFER); }
    public void createAnswer(SdpObserver observer, MediaConstraints constraints) { describe(observer, SessionDescription.Type.ANSWER); }

    private void describe(SdpObserver observer, SessionDescription.Type type) {
        StringBuilder text = new StringBuilder("v=0\r\n");
        for (RtpTransceiver transceiver : transceivers) text.append(transceiver.line());
        observer.onCreateSuccess(new SessionDescription(type, text.append(channel == null ? "" : "m=application\r\n").toString()));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        local = description;
        observer.onSetSuccess();
        // Reports one fixed host candidate at once; the real engine gathers candidates in the
        // background.
        this.observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connect();
    }

    // Each new kind that the other side sends becomes a remote track.
    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        remote = description;
        for (String line : description.description.split("\r\n")) {
            if (line.equals("m=application") && channel == null) this.observer.onDataChannel(channel = new DataChannel());
            else if (line.startsWith("m=") && line.contains("send") && remoteKinds.add(line.substring(2, line.indexOf(' ')))) {
                MediaStreamTrack track = line.startsWith("m=video") ? (remoteVideo = new VideoTrack("remote")) : new AudioTrack("remote");
                RtpTransceiver transceiver = new RtpTransceiver(track, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, true);
                transceivers.add(transceiver);
                this.observer.onTrack(transceiver);
            }
        }
        observer.onSetSuccess();
        connect();
    }

    private void connect() {
        // Jumps to CONNECTED as soon as both descriptions are set, whatever candidates were
        // exchanged, unlike real ICE checks.
        if (local == null || remote == null || connected) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (channel != null) channel.open();
    }

    /**
     * Only stores the candidate.
     */
    public boolean addIceCandidate(IceCandidate candidate) { return candidates.add(candidate); }

    /**
     * Ignores all three values and always reports success.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) { return true; }

    // Inbound video from the frames delivered to the remote video track.
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> all = new HashMap<>();
        VideoTrack track = remoteVideo;
        // bytesReceived is invented as 5000 per decoded frame.
        if (track != null) all.put("inbound", new RTCStats("inbound-rtp", Map.of("kind", "video", "trackIdentifier", track.id(),
            "framesDecoded", (long) track.frames, "bytesReceived", track.frames * 5000L, "frameWidth", track.width, "frameHeight", track.height)));
        callback.onStatsDelivered(new RTCStatsReport(all));
    }

    public void dispose() {
        disposed = true;
        if (channel != null) channel.dispose();
    }
}
