// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

public interface VideoDecoderFactory {}
