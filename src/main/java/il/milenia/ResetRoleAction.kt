/*
 * Empties the shared role state, setting it to an empty string.
 */
package il.milenia

import androidx.compose.runtime.MutableState

internal class ResetRoleAction(private val role: MutableState<String>) : () -> Unit { override fun invoke() { role.value = "" } }
