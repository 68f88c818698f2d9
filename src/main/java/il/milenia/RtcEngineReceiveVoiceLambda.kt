/*
 * Sets peerVoiceActive from the message's "active" flag; a missing flag gives false.
 */
package il.milenia

import org.json.JSONObject

internal class RtcEngineReceiveVoiceLambda(private val message: JSONObject) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(peerVoiceActive = message.optBoolean("active"))
}
