/*
 * Composable row content that shows one of two labels, depending on whether
 * BackgroundRequestSettings.batteryAllowed reports the app as allowed.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class BatteryStatusText(
    private val remote: RemoteController,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(
        if (BackgroundRequestSettings.batteryAllowed(remote.app)) "✓ פעילות ברקע — ללא הגבלת סוללה" else "2. אישור פעילות ברקע כשהמסך כבוי",
    )
}
