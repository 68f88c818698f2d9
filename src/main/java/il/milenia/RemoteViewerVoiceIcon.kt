/*
 * Shows a call icon whose image never changes; only its accessibility label switches, between two
 * Hebrew texts, depending on state.voiceActive.
 */
package il.milenia

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class RemoteViewerVoiceIcon(
    private val state: UiState,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Call,
            contentDescription = if (state.voiceActive) "כפתורי השיחה" else "פתיחת שיחה קולית",
        )
    }
}
