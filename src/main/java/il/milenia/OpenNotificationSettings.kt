/*
 * Opens this app's notification settings screen. Unlike the full-screen page, the package is
 * passed in EXTRA_APP_PACKAGE rather than as a URI.
 */
package il.milenia

import android.content.Intent
import android.provider.Settings

class OpenNotificationSettings(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() {
        remote.app.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE, remote.app.packageName
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
