/*
 * An immutable snapshot of the screen state: link, pairing, call, sharing, control and voice
 * flags, video size and the chosen VideoQuality. As a data class, it is changed through copy()
 * with only the changed fields, so these defaults describe the idle starting state.
 */
package il.milenia

import org.json.JSONObject

/**
 * Each field starts false, zero, empty or null, except status, which has a text default, and
 * videoQuality, which starts as BALANCED.
 */
data class UiState(
    val connected: Boolean = false,
    val peerConnected: Boolean = false,
    val status: String = "ביחד, גם מרחוק",
    val pair: JSONObject? = null,
    val code: String = "",
    val codeDeadline: Long = 0L,
    val approval: JSONObject? = null,
    val error: String? = null,
    val sharing: Boolean = false,
    val inCall: Boolean = false,
    val control: Boolean = false,
    val peerOnline: Boolean = false,
    val supportRequested: Boolean = false,
    val microphone: Boolean = false,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val remoteControlAllowed: Boolean = false,
    val microphoneAvailable: Boolean = false,
    val waitingSupport: Boolean = false,
    val viewing: Boolean = false,
    val videoQuality: VideoQuality = VideoQuality.BALANCED,
    val streamInfo: String = "",
    val frameStalled: Boolean = false,
    val voiceActive: Boolean = false,
    val listening: Boolean = false,
    val incomingVoice: Boolean = false,
    val peerVoiceActive: Boolean = false,
    val accessibilityEnabled: Boolean = false,
    val availability: Boolean = false,
    val requestQueued: Boolean = false,
    val pairs: List<JSONObject> = emptyList(),
    val addingDevice: Boolean = false,
    val settingsRevision: Int = 0
)
