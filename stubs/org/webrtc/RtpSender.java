// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public class RtpSender {
    private MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) { this.track = track; }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
    public MediaStreamTrack track() { return track; }
    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
