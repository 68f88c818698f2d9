/*
 * Applies a control message to UiState: "enabled" sets remoteControlAllowed, with false when
 * missing, and "quality" goes through VideoQuality.from.
 */
package il.milenia

import org.json.JSONObject

internal class RtcEngineReceiveControlLambda(private val message: JSONObject) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(
        remoteControlAllowed = message.optBoolean("enabled"),
        videoQuality = VideoQuality.from(message.optString("quality"))
    )
}
