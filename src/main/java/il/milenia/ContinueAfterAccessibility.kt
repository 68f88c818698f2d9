/*
 * Runs when the accessibility disclosure is dismissed. It always hides the disclosure. Only if
 * sharing was queued behind that step does it also clear the queue flag and requestedControl, then
 * start sharing with the current voice choice.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class ContinueAfterAccessibility(
    private val remote: RemoteController,
    private val begin: (Boolean, Boolean) -> Unit,
    private val accessibilityDisclosure: MutableState<Boolean>,
    private val shareAfterAccessibility: MutableState<Boolean>,
    private val voice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        accessibilityDisclosure.value = false
        if (shareAfterAccessibility.value) {
            // Cleared first, so a repeated call cannot begin sharing twice.
            shareAfterAccessibility.value = false
            remote.requestedControl = false
            begin(true, voice.value)
        }
    }
}
