/*
 * Places a call icon, a 10 dp gap and a Hebrew label in Row-scoped content.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.CallButtonContent() {
    Icon(Icons.Rounded.Call, contentDescription = null)

    // This is the only gap between icon and label; without it they sit flush.
    Spacer(Modifier.width(10.dp))

    Text("פתיחת שיחה קולית")
}
