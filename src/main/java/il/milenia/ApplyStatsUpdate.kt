package il.milenia

import kotlin.jvm.internal.Ref
import org.webrtc.RTCStats

// A stats member as a number; an absent one counts as 0.
internal fun number(stats: RTCStats?, key: String) = (stats?.members?.get(key) as? Number)?.toDouble() ?: 0.0

/**
 * One stats report of the remote video: the size, frames per second, packets lost, round trip (ms) and frames decoded
 * so far, the connection's local candidate type and the codec. The previous report of the same track (previousStats)
 * gives the bitrate, and stalledReports counts the reports in a row without a new frame.
 */
internal fun applyStatsUpdate(
    generation: Int, engine: RtcEngine, width: Double, height: Double, fps: Double, lost: Double, roundTrip: Double,
    frames: Double, stats: RTCStats, trackId: String, candidateType: String, stalledReports: Ref.IntRef,
    previousStats: Ref.ObjectRef<RTCStats?>, codec: String
) {
    if (generation != engine.peerGeneration) return
    val previous = previousStats.element?.takeIf { it.members["trackIdentifier"] == trackId }
    val seconds = if (previous == null) 0.0 else (stats.timestampUs - previous.timestampUs) / 1e6
    val kbps = if (seconds > 0) (number(stats, "bytesReceived") - number(previous, "bytesReceived")) * 8 / seconds / 1000 else 0.0
    stalledReports.element = if (previous != null && frames <= number(previous, "framesDecoded")) stalledReports.element + 1 else 0
    previousStats.element = stats
    val path = if (candidateType == "relay") "דרך שרת" else "ישיר"
    val info = "$codec ${width.toInt()}×${height.toInt()} • ${fps.toInt()} fps • ${kbps.toInt()} kbps • אבדו ${lost.toInt()} • ${roundTrip.toInt()} ms • $path"
    // Three reports in a row (about 6 s) without a new frame mark the image as stalled.
    engine.controller.update(RtcEngineCollectStatsLambda(info.trim(), stalledReports.element >= 3))
}
