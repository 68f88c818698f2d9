package il.milenia

import org.json.JSONObject

private class RtcEngineBindMessageQualityLambda(private val message: JSONObject) : (UiState) -> UiState {
    /**
     * An absent "enabled" reads as false; the quality string goes through VideoQuality.from.
     */
    override fun invoke(it: UiState) = it.copy(
        remoteControlEnabled = message.optBoolean("enabled"),
        quality = VideoQuality.from(message.optString("quality"))
    )
}
