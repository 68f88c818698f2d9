/*
 * Callback that hands the controller's app to BackgroundRequestSettings.overlay when invoked.
 */
package il.milenia

class OpenOverlaySettings(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() =
        BackgroundRequestSettings.overlay(remote.app)
}
