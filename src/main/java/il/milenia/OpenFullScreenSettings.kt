/*
 * Opens the system page that manages this package's full-screen intent permission. A package: URI
 * targets the page, and NEW_TASK lets it launch from the app.
 */
package il.milenia

import android.content.Intent
import android.net.Uri
import android.provider.Settings

class OpenFullScreenSettings(
    private val remote: RemoteController,
) : () -> Unit {
    override fun invoke() {
        remote.app.startActivity(
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${remote.app.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
