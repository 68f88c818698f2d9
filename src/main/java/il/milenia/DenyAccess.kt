/*
 * Zero-argument callback that refuses access through RemoteController.approve(false).
 */
package il.milenia

private class DenyAccess(private val remote: RemoteController) : () -> Unit {
    override fun invoke() = remote.approve(false)
}
