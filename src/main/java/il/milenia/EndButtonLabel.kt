/*
 * Supplies a plain Hebrew text label for Row-scoped content, with default styling.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.EndButtonLabel() {
    Text("סיום")
}
