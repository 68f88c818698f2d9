/*
 * Sets the shared role state to an empty string when invoked.
 */
package il.milenia

import androidx.compose.runtime.MutableState

internal class ClearRoleAction(private val role: MutableState<String>) : () -> Unit { override fun invoke() { role.value = "" } }
