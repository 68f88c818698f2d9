/*
 * Callback for the stop button that delegates to RemoteController.stopSupport().
 */
package il.milenia

internal class StopSupport(private val remote: RemoteController) : () -> Unit {
    override fun invoke() = remote.stopSupport()
}
