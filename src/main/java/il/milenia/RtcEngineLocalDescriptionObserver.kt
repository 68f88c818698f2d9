/*
 * Takes a newly created session description and, on engine.main, sets it as pc's local
 * description, with RtcEngineAnswerSetObserver signalling it once set.
 */
package il.milenia

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RtcEngineLocalDescriptionObserver(
    private val engine: RtcEngine,
    private val generation: Int,
    private val pc: PeerConnection
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        engine.main.post {
            // A description from an older peer generation is dropped here, so it is never applied
            // to pc.
            if (generation != engine.peerGeneration) return@post
            pc.setLocalDescription(RtcEngineAnswerSetObserver(engine, generation, description), description)
        }
    }
    override fun onCreateFailure(error: String) { engine.report(error) }
}
