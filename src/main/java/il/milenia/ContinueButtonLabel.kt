/*
 * Button label whose Hebrew text follows shareAfterAccessibility on each recomposition: a
 * view-only wording when it is true, and a postpone wording otherwise.
 */
package il.milenia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ContinueButtonLabel(
    private val shareAfterAccessibility: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (shareAfterAccessibility.value) "צפייה בלבד" else "אחר כך")
    }
}
