/*
 * Creates a new observable Compose boolean state that starts at true on each call.
 */
package il.milenia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object RemoteViewerFullScreenInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
