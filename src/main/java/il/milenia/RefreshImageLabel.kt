/*
 * Renders one white Hebrew text label, keeping the default font size, within Row-scoped content.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.RefreshImageLabel() {
    Text(
        text = "רענון התמונה",
        color = Color.White
    )
}
