// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpCapabilities {
    public static class CodecCapability {
        public String name;
    }

    public List<CodecCapability> codecs = new ArrayList<>();

    RtpCapabilities(String... names) {
        for (String name : names) {
            CodecCapability codec = new CodecCapability();
            codec.name = name;
            codecs.add(codec);
        }
    }
}
