/*
 * Switch change handler that stores the new checked value into voiceSwitchOn as given.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class VoiceSwitchChanged(private val voiceSwitchOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        voiceSwitchOn.value = value
    }
}
