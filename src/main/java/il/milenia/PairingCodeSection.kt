/*
 * Renders the pairing-code section. It shows a heading and instructions, then the current code
 * with its deadline once UiState holds one. A button sends create_code, and a back button empties
 * the role state.
 */
package il.milenia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PairingCodeSection(
    private val remote: RemoteController,
    private val state: State<UiState>,
    private val role: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("הקוד שלכם לחיבור", fontSize = 27.sp, fontWeight = FontWeight.Bold)
        Text(
            "התקשרו לבן המשפחה ומסרו לו את שש הספרות. לאחר מכן אשרו את שמו כאן.",
            color = Muted,
        )
        // A blank code, including a whitespace-only one, hides the code display.
        if (state.value.code.isNotBlank()) { PairingCode(state.value.code, state.value.codeDeadline) }
        // The label changes once a code exists. The button stays disabled while disconnected or
        // while "revokePair" is non-empty.
        Action(
            text = if (state.value.code.isBlank()) "הצגת קוד חיבור" else "יצירת קוד חדש",
            icon = Icons.Rounded.Pin,
            enabled = state.value.connected && remote.store.get("revokePair").isEmpty(),
            onClick = CreateCodeAction(remote),
        )
        // remember keeps one ClearRoleAction across recompositions.
        TextButton(onClick = remember { ClearRoleAction(role) }) { Text("חזרה") }
    }
}
