// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs = System.nanoTime() / 1000;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() { return timestampUs; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
