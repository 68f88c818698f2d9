package il.milenia

/** Declines the pending voice request, then begins voice. */
class DeclineVoiceAndBegin(
    private val remote: RemoteController,
    private val beginVoice: () -> Unit,
) : () -> Unit {
    /**
     * Declining always runs first, and beginVoice only after it returns.
     */
    override fun invoke() {
        remote.declineVoice(); beginVoice()
    }
}
