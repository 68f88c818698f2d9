/*
 * Shows a home icon directly beside a Hebrew label in Row-scoped content.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.HomeButtonContent() {
    // The icon is decorative: a null description leaves the label for screen readers.
    Icon(Icons.Rounded.Home, contentDescription = null)
    Text("בית")
}
