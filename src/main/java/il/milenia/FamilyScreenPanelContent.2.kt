package il.milenia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

class FamilyScreenPanelContent(
    private val remote: RemoteController,
    private val code: MutableState<String>,
    private val state: State<UiState>,
    private val role: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Text("הזינו את הקוד שקיבלתם", fontSize = 27.sp, fontWeight = FontWeight.Bold)
        // Forces left-to-right so the code digits keep their typed order inside the right-to-left
        // Hebrew screen.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            CodeEntry(code)
        }
        Action(
            "חיבור לבן המשפחה", Icons.Rounded.Link,
            state.value.connected && code.value.length == 6 && remote.store.get("revokePair").isEmpty()
        ) {
            // Pairs in the "view" role using the entered code.
            remote.pair("view", code.value)
        }
        // remember keeps one RoleSelection across recompositions.
        TextButton(onClick = remember { RoleSelection(role) }) { RoleButtonLabel() }
    }
}
