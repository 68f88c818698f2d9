/*
 * Once the local answer description is set, its SDP text is sent to the controller as an "answer"
 * signal; a failure goes to engine.report.
 */
package il.milenia

import org.json.JSONObject
import org.webrtc.SessionDescription

internal class RtcEngineAnswerSetObserver(
    private val engine: RtcEngine,
    private val generation: Int,
    private val description: SessionDescription
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        // Runs on engine.main and sends nothing if peerGeneration has changed since this observer
        // was made.
        engine.main.post { if (generation == engine.peerGeneration) engine.controller.signal("answer", JSONObject().put("sdp", description.description)) }
    }
    override fun onSetFailure(error: String) { engine.report(error) }
}
