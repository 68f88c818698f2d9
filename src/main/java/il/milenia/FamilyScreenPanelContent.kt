package il.milenia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lists the user's pairs, then the add-device action. Pair and add buttons stay disabled while a
 * revokePair value is stored.
 */
internal class FamilyScreenPanelContent(
    private val remote: RemoteController,
    private val state: State<UiState>,
    private val role: MutableState<String>,
    private val code: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(it: ColumnScope) {
        Text("המכשירים שלי", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // A pair is active when its "id" matches the current pair's "id". With no current pair,
        // none match.
        state.value.pairs.forEach { p ->
            val active = p.optString("id") == state.value.pair?.optString("id")
            OutlinedButton(
                onClick = SelectPairAction(remote, p, role),
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                enabled = remote.store.get("revokePair").isBlank(),
            ) { PairButtonLabel(active = active, pair = p) }
        }
        // Adding is also blocked while sharing or viewing is in progress.
        Action(
            text = "הוספת מכשיר",
            icon = Icons.Rounded.Add,
            enabled = !state.value.sharing && !state.value.viewing && remote.store.get("revokePair").isBlank(),
            onClick = InviteMemberAction(remote, role, code),
        )
        // Cancel appears only while an add-device flow is running.
        if (state.value.addingDevice) {
            TextButton(onClick = CancelAddingAction(remote, role)) {
                Text("ביטול")
            }
        }
    }}
