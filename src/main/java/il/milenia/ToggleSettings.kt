/*
 * Callback that inverts the settings flag each time it runs.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class ToggleSettings(private val settings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        settings.value = !settings.value
    }
}
