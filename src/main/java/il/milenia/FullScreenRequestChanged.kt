/*
 * Handles the full-screen-requests switch: updates the shared state, persists the value, and may
 * send the user to overlay permission settings.
 */
package il.milenia

import androidx.compose.runtime.MutableState

class FullScreenRequestChanged(
    private val remote: RemoteController,
    private val fullScreenRequests: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        fullScreenRequests.value = checked
        // Stored as the string "true" or "false" under this key.
        remote.store.put("fullscreenRequests", checked.toString())
        // Only when switching on, and only while the overlay is not yet allowed.
        if (checked && !BackgroundRequestSettings.overlayAllowed(remote.app)) BackgroundRequestSettings.overlay(remote.app)
    }
}
