package il.milenia

import androidx.compose.runtime.MutableState

/**
 * Starts adding a device; the cleared role brings back the role cards and an old code is dropped.
 */
internal class InviteMemberAction(
    private val remote: RemoteController,
    private val role: MutableState<String>,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        remote.addDevice()
        role.value = ""
        code.value = ""
    }
}
