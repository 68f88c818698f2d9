/*
 * Zero-argument callback that forwards to the controller's declineVoice when invoked.
 */
package il.milenia

class DeclineVoice(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() = remote.declineVoice()
}
