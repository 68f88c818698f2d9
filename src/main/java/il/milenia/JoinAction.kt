/*
 * Sends "join" with a JSON body whose "code" holds the code state's value at invoke time.
 */
package il.milenia

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class JoinAction(private val remote: RemoteController, private val code: MutableState<String>) : () -> Unit {
    override fun invoke() {
        remote.send("join", JSONObject().put("code", code.value))
    }
}
