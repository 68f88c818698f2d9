/*
 * Confirms revocation: it closes the dialog, asks the controller to revoke, then resets role to
 * empty.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class RevokeAccess(
    private val remote: RemoteController,
    private val revokeDialog: MutableState<Boolean>,
    private val role: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        revokeDialog.value = false
        remote.revoke()
        role.value = ""
    }
}
