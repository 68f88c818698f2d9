package il.milenia

private object RtcEngineIceLabel3 : (UiState) -> UiState {
    /**
     * Weak-link state; clears connecting, as the reconnect label does.
     */
    override fun invoke(it: UiState) = it.copy(statusText = "הקשר נחלש. מנסים לשחזר…", connecting = false)
}
