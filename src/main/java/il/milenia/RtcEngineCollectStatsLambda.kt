/*
 * Copies UiState with new stream info text and frame-stalled flag; other fields stay.
 */
package il.milenia

internal class RtcEngineCollectStatsLambda(
    private val info: String,
    private val stalled: Boolean
) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(streamInfo = info, frameStalled = stalled)
}
