/*
 * Sets the shared role state to "helper" when invoked.
 */
package il.milenia

import androidx.compose.runtime.MutableState

internal class SetHelperRoleAction(private val role: MutableState<String>) : () -> Unit { override fun invoke() { role.value = "helper" } }
