package il.milenia

private class RtcEngineRequestQualityLambda(private val next: VideoQuality) : (UiState) -> UiState {
    /**
     * Same update as the apply path; only quality changes.
     */
    override fun invoke(it: UiState) = it.copy(quality = next)
}
