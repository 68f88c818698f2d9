/*
 * Renders the voice-call controls from a UiState snapshot and forwards button presses to a
 * RemoteController. If voice is not active, it shows a start button and a hint line, then returns
 * early. Otherwise it shows a status line, a row with the microphone and listening toggles, and an
 * end button. Each toggle sends the negation of its current state flag. The dark flag replaces
 * theme colors with fixed ones.
 */
package il.milenia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VoiceControls(
    remote: RemoteController,
    state: UiState,
    beginVoice: () -> Unit,
    dark: Boolean = false,
) {
    val pageText = if (dark) Color.White else MaterialTheme.colorScheme.onSurface

    // The early return keeps all in-voice controls out of composition until voiceActive is true.
    // The start button stays disabled while inCall is false, so beginVoice cannot fire outside a
    // call.
    if (!state.voiceActive) {
        Button(
            onClick = beginVoice,
            enabled = state.inCall,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
        ) { Text("התקשרות חיה") }
        Text(
            "המסך והשליטה פועלים גם בלי שיחה",
            color = pageText,
            fontSize = 13.sp,
        )
        return
    }

    // The status message switches on peerVoiceActive: one text once the other side has joined, a
    // waiting text otherwise.
    Text(
        if (state.peerVoiceActive) "שיחה קולית פעילה" else "ממתינים להצטרפות בן המשפחה לשיחה",
        color = pageText,
        fontSize = 15.sp,
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because both buttons use weight(1f), they split the row's width equally after the 8dp
        // gap.
        OutlinedButton(
            onClick = { remote.setMicrophone(!state.microphone) },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = pageText),
            contentPadding = PaddingValues(8.dp),
        ) {
            // The icon shows the action a press performs: MicOff while the microphone is on, Mic
            // while it is off.
            Icon(
                if (state.microphone) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                if (state.microphone) "השתקת עצמי" else "הפעלת המיקרופון",
                fontSize = 14.sp,
            )
        }
        OutlinedButton(
            onClick = { remote.setListening(!state.listening) },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = pageText),
            contentPadding = PaddingValues(8.dp),
        ) {
            Icon(
                if (state.listening) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                null,
                Modifier.size(20.dp),
            )
            Spacer(Modifier.width(5.dp))
            Text(
                if (state.listening) "לא לשמוע" else "לשמוע שוב",
                fontSize = 14.sp,
            )
        }
    }

    TextButton(
        onClick = { remote.endVoice() },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Icon and text use the same tint: a fixed literal color when dark is true, otherwise the
        // theme's error color.
        Icon(
            Icons.Rounded.CallEnd,
            null,
            tint = if (dark) Color(0xFFFFB4AB) else MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "סיום שיחה בלבד",
            color = if (dark) Color(0xFFFFB4AB) else MaterialTheme.colorScheme.error,
        )
    }
}
