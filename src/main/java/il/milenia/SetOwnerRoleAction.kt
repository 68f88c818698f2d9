/*
 * Sets the shared role state to "owner" when invoked.
 */
package il.milenia

import androidx.compose.runtime.MutableState

internal class SetOwnerRoleAction(private val role: MutableState<String>) : () -> Unit { override fun invoke() { role.value = "owner" } }
