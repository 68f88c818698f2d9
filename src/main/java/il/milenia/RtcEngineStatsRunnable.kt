package il.milenia

import kotlin.jvm.internal.Ref
import org.webrtc.RTCStats

/**
 * Holds every argument of applyStatsUpdate so the call can run later as a posted Runnable; counter
 * and holder are shared mutable Ref cells.
 */
internal class RtcEngineStatsRunnable(
    private val generation: Int,
    private val engine: RtcEngine,
    private val value1: Double,
    private val value2: Double,
    private val value3: Double,
    private val value4: Double,
    private val value5: Double,
    private val value6: Double,
    private val stats: RTCStats,
    private val trackId: String,
    private val kind: String,
    private val counter: Ref.IntRef,
    private val holder: Ref.ObjectRef<*>,
    private val label: String
) : Runnable {
    override fun run() = applyStatsUpdate(generation, engine, value1, value2, value3, value4, value5, value6, stats, trackId, kind, counter, holder, label)
}
