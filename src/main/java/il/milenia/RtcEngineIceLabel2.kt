package il.milenia

internal object RtcEngineIceLabel2 : (UiState) -> UiState {
    /**
     * Clears connecting while the support link is being re-established.
     */
    override fun invoke(it: UiState) = it.copy(status = "מחדשים את חיבור התמיכה…", connecting = false)
}
