package il.milenia

import kotlin.jvm.internal.Ref
import org.webrtc.RTCStats

/**
 * Holds every argument of applyStatsUpdate so the call can run later as a posted Runnable;
 * stalledReports and previousStats are shared mutable Ref cells.
 */
internal class RtcEngineStatsRunnable(
    private val generation: Int,
    private val engine: RtcEngine,
    private val width: Double,
    private val height: Double,
    private val fps: Double,
    private val lost: Double,
    private val roundTrip: Double,
    private val frames: Double,
    private val stats: RTCStats,
    private val trackId: String,
    private val candidateType: String,
    private val stalledReports: Ref.IntRef,
    private val previousStats: Ref.ObjectRef<RTCStats?>,
    private val codec: String
) : Runnable {
    override fun run() = applyStatsUpdate(generation, engine, width, height, fps, lost, roundTrip, frames, stats, trackId, candidateType, stalledReports, previousStats, codec)
}
