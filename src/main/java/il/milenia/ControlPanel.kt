/*
 * Composable column content shown while the screen is shared. It lays out a heading, a short
 * explanation, a row pairing a status label with a switch, the voice controls, and a full-width
 * red stop button. Both the label and the switch read UiState.control, so they follow the
 * controller's state rather than any local switch state. Toggling goes through
 * ControlSwitchChanged, which may raise one of the two disclosure flags instead of changing
 * control. The stop button ends support through StopSupport.
 */
package il.milenia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ControlPanel(
    private val remote: RemoteController,
    private val beginVoice: () -> Unit,
    private val state: State<UiState>,
    private val accessibilityDisclosure: MutableState<Boolean>,
    private val controlDisclosure: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
@Composable
override fun invoke(scope: ColumnScope) {
        Text("המסך שלכם משותף", color = Teal, fontSize = 27.sp, fontWeight = FontWeight.Bold)
        Text("בן המשפחה יכול לראות את המסך. המשיכו להשתמש בטלפון כרגיל.")
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
        // Weight 1f lets the label take the free width and pushes the switch to the row's end.
        Text(
            if (state.value.control) "שליטה מרחוק מופעלת" else "צפייה בלבד",
            Modifier.weight(1f),
        )
        Switch(
            checked = state.value.control,
            onCheckedChange = ControlSwitchChanged(remote, accessibilityDisclosure, controlDisclosure),
        )
        }
        // Passes a snapshot of the current UiState rather than the State holder.
        VoiceControls(remote, state.value, beginVoice)
        Button(
            StopSupport(remote),
            Modifier.fillMaxWidth().heightIn(min = 64.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) {
            Text("הפסקת השיתוף")
        }
}
}
