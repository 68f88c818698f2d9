// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    public final List<VideoSink> sinks = new ArrayList<>();
    public long frames, width, height;

    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    // A decoded frame from the other side, handed to the sinks.
    public void deliver(VideoFrame frame) {
        frames++;
        width = frame.getRotatedWidth();
        height = frame.getRotatedHeight();
        for (VideoSink sink : new ArrayList<>(sinks)) sink.onFrame(frame);
    }
}
