package il.milenia

import androidx.compose.runtime.MutableState

internal class ControlSwitchChanged(
    private val remote: RemoteController,
    private val accessibilityDisclosure: MutableState<Boolean>,
    private val controlDisclosure: MutableState<Boolean>,
) : (Boolean) -> Unit {
    // Turning control on needs the accessibility service; without it, explain that first.
    override fun invoke(value: Boolean) {
        // Switching off is never gated. Switching on only opens a disclosure, and control turns on
        // later through EnableControl.
        when {
            !value -> remote.setControl(false)
            RemoteAccessibilityService.instance == null -> accessibilityDisclosure.value = true
            else -> controlDisclosure.value = true
        }
    }
}
