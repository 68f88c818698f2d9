package il.milenia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Makes the tapped pair the current one and leaves any pairing flow, as ClearRoleAction does.
 */
internal class SelectPairAction(
    private val remote: RemoteController,
    private val pair: JSONObject,
    private val role: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        remote.selectPair(pair.optString("id"))
        role.value = ""
    }
}
