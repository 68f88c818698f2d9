package il.milenia

import androidx.compose.runtime.MutableState

/**
 * Ends adding a device and clears the role, as ClearRoleAction does.
 */
internal class CancelAddingAction(
    private val remote: RemoteController,
    private val role: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        remote.cancelAddDevice()
        role.value = ""
    }
}
