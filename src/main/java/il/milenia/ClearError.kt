/*
 * Zero-argument callback that forwards to the controller's clearError when invoked.
 */
package il.milenia

class ClearError(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() = remote.clearError()
}
