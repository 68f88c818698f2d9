/*
 * Zero-argument callback that answers with approval through RemoteController.approve(true).
 */
package il.milenia

private class ApproveAccess(private val remote: RemoteController) : () -> Unit {
    override fun invoke() = remote.approve(true)
}
