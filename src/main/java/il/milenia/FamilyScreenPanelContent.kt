/*
 * Two composable column sections read the same UiState and RemoteController store, and write the
 * shared role and code states. The first lists the device pairs from UiState as buttons, marks the
 * one whose id matches the current pair, and adds invite and cancel actions. The second takes a
 * six-digit code and sends a join request. Both gate their server actions on the store's
 * "revokePair" entry being blank or empty.
 */
package il.milenia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FamilyScreenPanelContent(
    private val remote: RemoteController,
    private val state: State<UiState>,
    private val role: MutableState<String>,
    private val code: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("המכשירים שלי", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // With no current pair the right side is null, and optString returns a string, so no
        // button is active then.
        state.value.pairs.forEach { pair ->
            val active = pair.optString("id") == state.value.pair?.optString("id")
            // All pair buttons are disabled while the store's "revokePair" value is non-blank.
            OutlinedButton(
                onClick = SelectPairAction(remote, pair, role),
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                enabled = remote.store.get("revokePair").isBlank(),
            ) { PairButtonLabel(active = active, pair = pair) }
        }
        // Inviting is offered only when neither sharing nor viewing is on and "revokePair" is
        // blank.
        Action(
            text = "הוספת מכשיר",
            icon = Icons.Rounded.Add,
            enabled = !state.value.sharing && !state.value.viewing && remote.store.get("revokePair").isBlank(),
            onClick = InviteMemberAction(remote, role, code),
        )
        // The cancel button exists only while UiState reports a device being added.
        if (state.value.addingDevice) {
            TextButton(onClick = CancelAddingAction(remote, role)) {
                Text("ביטול")
            }
        }
    }}

/**
 * The code entry panel of the helper: six digits, then joining the pair that the code names.
 */
internal class ViewerPairing(
    private val remote: RemoteController,
    private val code: MutableState<String>,
    private val state: State<UiState>,
    private val role: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("הזינו את הקוד שקיבלתם", fontSize = 27.sp, fontWeight = FontWeight.Bold)
        // Forces left-to-right layout around the field so the digits keep their order whatever the
        // surrounding layout direction is.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            CodeField(code)()
        }
        // Enabled only with a live connection, exactly six characters and an empty "revokePair"
        // entry; for example, "12345" keeps it off.
        Action(
            "חיבור לבן המשפחה", Icons.Rounded.Link,
            state.value.connected && code.value.length == 6 && remote.store.get("revokePair").isEmpty()
        ) {
            // Sends the entered code; the server makes this device the pair's helper.
            JoinAction(remote, code)()
        }
        // remember keeps one ResetRoleAction across recompositions.
        TextButton(onClick = remember { ResetRoleAction(role) }) { BackButtonContent() }
    }
}
