/*
 * Draws an icon whose image and accessibility label are both picked from one shared boolean state,
 * so the two always match.
 */
package il.milenia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RemoteViewerToolsIcon(
    private val toolsVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading toolsVisible.value during composition subscribes this icon, so flipping the
        // state elsewhere recomposes it with the other image and label.
        Icon(
            imageVector = if (toolsVisible.value) Icons.Rounded.ChevronLeft else Icons.Rounded.Tune,
            contentDescription = if (toolsVisible.value) "הסתרת כלים" else "כלים ואיכות תמונה",
        )
    }
}
