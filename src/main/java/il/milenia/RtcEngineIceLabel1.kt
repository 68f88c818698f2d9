package il.milenia

internal object RtcEngineIceLabel1 : (UiState) -> UiState {
    /**
     * This is the only label that sets connecting to true.
     */
    override fun invoke(it: UiState) = it.copy(status = "התמיכה פעילה • חיבור מוצפן", connecting = true)
}
