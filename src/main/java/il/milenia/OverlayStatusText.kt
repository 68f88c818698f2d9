/*
 * Composable row content that shows one of two labels, chosen by
 * BackgroundRequestSettings.overlayAllowed. The not-yet-allowed label starts with "1.", and the
 * battery label follows with "2.".
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OverlayStatusText(
    private val remote: RemoteController,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) = Text(
        if (BackgroundRequestSettings.overlayAllowed(remote.app)) "✓ הופעה מעל אפליקציות — מאושרת" else "1. אישור הופעה מעל אפליקציות אחרות"
    )
}
