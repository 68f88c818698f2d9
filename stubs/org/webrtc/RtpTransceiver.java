// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    private final RtpSender sender;
    private final RtpReceiver receiver;
    public final String line;
    public List<RtpCapabilities.CodecCapability> codecs = List.of();

    // A remote track comes with a receiver only, a local one with a sender only.
    RtpTransceiver(MediaStreamTrack track, RtpTransceiverDirection direction, boolean remote) {
        sender = remote ? null : new RtpSender(track);
        receiver = remote ? new RtpReceiver(track) : null;
        line = "m=" + track.kind + " " + direction.name().toLowerCase().replace("_", "");
    }

    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) { this.codecs = codecs; }

    // The description's line: kind, direction, codecs in preference order.
    String line() {
        StringBuilder text = new StringBuilder(line);
        for (RtpCapabilities.CodecCapability codec : codecs) text.append(' ').append(codec.name);
        return text.append("\r\n").toString();
    }
}
