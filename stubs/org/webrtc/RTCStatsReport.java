// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

    public Map<String, RTCStats> getStatsMap() { return stats; }
}
