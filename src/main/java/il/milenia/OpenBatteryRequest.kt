/*
 * Callback that hands the controller's app to BackgroundRequestSettings.battery when invoked.
 */
package il.milenia

class OpenBatteryRequest(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() =
        BackgroundRequestSettings.battery(remote.app)
}
