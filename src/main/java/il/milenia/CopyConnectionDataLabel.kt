/*
 * Renders one white 13 sp Hebrew label within Row-scoped content.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CopyConnectionDataLabel() {
    // The font size is given in sp, so it scales with the user's text size setting.
    Text(
        text = "העתקת נתוני החיבור",
        color = Color.White,
        fontSize = 13.sp
    )
}
