/*
 * Shows a back-arrow icon before a Hebrew label inside Row-scoped content.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.BackButtonContent() {
    // A null description makes accessibility services skip the icon, leaving the label to be read.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
    Text("חזרה")
}
