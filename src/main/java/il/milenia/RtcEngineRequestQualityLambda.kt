/*
 * Copies UiState with videoQuality set to the requested value, as RtcEngineApplyQualityLambda
 * does.
 */
package il.milenia

internal class RtcEngineRequestQualityLambda(private val next: VideoQuality) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(videoQuality = next)
}
