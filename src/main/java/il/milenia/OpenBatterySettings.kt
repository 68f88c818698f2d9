/*
 * Opens the system list of battery optimization settings, launched from the controller's app.
 */
package il.milenia

import android.content.Intent
import android.provider.Settings

class OpenBatterySettings(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() {
        // The NEW_TASK flag lets the launch work from a context that is not an activity.
        remote.app.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
