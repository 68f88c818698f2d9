/*
 * Dismiss callback that hides the control disclosure by clearing its flag.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class HideControlDisclosure(private val controlDisclosure: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        controlDisclosure.value = false
    }
}
