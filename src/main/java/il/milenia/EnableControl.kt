/*
 * Confirm action for the control disclosure: it hides the dialog, then turns remote control on.
 */
package il.milenia

import androidx.compose.runtime.MutableState

internal class EnableControl(
    private val remote: RemoteController,
    private val controlDisclosure: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        controlDisclosure.value = false
        remote.setControl(true)
    }
}
