/*
 * A state update that replaces only videoQuality with the chosen value.
 */
package il.milenia

internal class RtcEngineApplyQualityLambda(private val next: VideoQuality) : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(videoQuality = next)
}
