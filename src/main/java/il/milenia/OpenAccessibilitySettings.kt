/*
 * Hides the accessibility disclosure, then opens the system accessibility settings screen through
 * remote.app.
 */
package il.milenia

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class OpenAccessibilitySettings(
    private val remote: RemoteController,
    private val accessibilityDisclosure: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        accessibilityDisclosure.value = false
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when app is not an Activity context.
        remote.app.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
