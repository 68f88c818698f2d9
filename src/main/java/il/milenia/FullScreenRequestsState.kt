/*
 * Factory that returns a fresh Compose state holder, starting at false, on every call.
 */
package il.milenia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object FullScreenRequestsState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
