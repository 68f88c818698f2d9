package il.milenia

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's private key-value store. Values are strings; the pair list and the selected pair are
 * kept as JSON text, so they survive restarts.
 */
class SecureStore(context: Context) {
    // MODE_PRIVATE keeps the file readable by this app alone.
    private val prefs = context.getSharedPreferences("family", Context.MODE_PRIVATE)

    fun get(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * The device's identity for the server. Made once on first use; synchronized because the
     * socket and the worker ask for it from their own threads.
     */
    @Synchronized
    fun credentials(): JSONObject {
        if (get("deviceId").isEmpty()) {
            val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
            put("deviceKey", Base64.encodeToString(key, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING))
            put("deviceId", UUID.randomUUID().toString())
        }
        // A new object each call, so callers may add their own fields to it.
        return JSONObject().put("deviceId", get("deviceId")).put("deviceKey", get("deviceKey"))
    }

    fun pair(): JSONObject? = get("pair").takeIf { it.isNotEmpty() }?.let(::JSONObject)

    fun pairs(): List<JSONObject> {
        val array = JSONArray(get("pairs", "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }

    fun setPairs(pairs: JSONArray, selected: JSONObject?) {
        put("pairs", pairs.toString())
        // No selection is stored as an empty string.
        put("pair", selected?.toString().orEmpty())
    }

    fun setPair(pair: JSONObject) = put("pair", pair.toString())

    /**
     * Removes the selected pair here at once and records its id as "revokePair" until the server
     * confirms the revoke.
     */
    fun beginRevoke() {
        val id = pair()?.optString("id") ?: return
        put("revokePair", id)
        setPairs(JSONArray(pairs().filter { it.optString("id") != id }), null)
    }
}
