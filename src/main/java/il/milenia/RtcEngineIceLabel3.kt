package il.milenia

internal object RtcEngineIceLabel3 : (UiState) -> UiState {
    /**
     * Weak-link state; clears connecting, as the reconnect label does.
     */
    override fun invoke(it: UiState) = it.copy(status = "הקשר נחלש. מנסים לשחזר…", connecting = false)
}
