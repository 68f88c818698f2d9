package il.milenia

internal object RtcEngineIceDisconnectedLambda : (UiState) -> UiState {
    /**
     * Weak-link state; clears peerConnected, as the checking update does.
     */
    override fun invoke(it: UiState) = it.copy(status = "הקשר נחלש. מנסים לשחזר…", peerConnected = false)
}
