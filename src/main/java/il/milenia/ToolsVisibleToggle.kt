/*
 * Inverts a shared boolean state on each call, so it can serve as a no-argument callback.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class ToolsVisibleToggle(private val toolsVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        toolsVisible.value = !toolsVisible.value
    }
}
