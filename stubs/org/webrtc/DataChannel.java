// Stand-in for WebRTC's native engine, used on the test and start class path only.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drops the binary flag the real Buffer keeps.
 */
public class DataChannel {
    public static class Init {}

    public static class Buffer {
        public final ByteBuffer data;

        public Buffer(ByteBuffer data, boolean binary) { this.data = data; }
    }

    public interface Observer {
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    // The texts this side sent while open.
    public final List<String> sent = new ArrayList<>();
    private State state = State.CONNECTING;
    private Observer observer;

    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }
    public State state() { return state; }
    /**
     * Only marks the channel closed; the real one throws on later use.
     */
    public void dispose() { state = State.CLOSED; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        sent.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
        return true;
    }

    // A text from the other side.
    public void receive(String text) {
        if (observer != null) observer.onMessage(new Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    void open() {
        state = State.OPEN;
        if (observer != null) observer.onStateChange();
    }
}
