package il.milenia

internal object RtcEngineIceConnectedLambda : (UiState) -> UiState {
    /**
     * This is the only ICE update that sets peerConnected to true.
     */
    override fun invoke(it: UiState) = it.copy(status = "התמיכה פעילה • חיבור מוצפן", peerConnected = true)
}
