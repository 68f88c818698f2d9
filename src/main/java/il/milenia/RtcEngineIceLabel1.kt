package il.milenia

private object RtcEngineIceLabel1 : (UiState) -> UiState {
    /**
     * This is the only label that sets connecting to true.
     */
    override fun invoke(it: UiState) = it.copy(statusText = "התמיכה פעילה • חיבור מוצפן", connecting = true)
}
