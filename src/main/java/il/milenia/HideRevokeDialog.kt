/*
 * Dismiss callback that closes the revoke dialog without revoking anything.
 */
package il.milenia

import androidx.compose.runtime.MutableState

private class HideRevokeDialog(private val revokeDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        revokeDialog.value = false
    }
}
