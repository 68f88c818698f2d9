package il.milenia

internal object RtcEngineIceCheckingLambda : (UiState) -> UiState {
    /**
     * Clears peerConnected while the support link is being re-established.
     */
    override fun invoke(it: UiState) = it.copy(status = "מחדשים את חיבור התמיכה…", peerConnected = false)
}
