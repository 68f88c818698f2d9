package il.milenia

import android.content.Context
import org.json.JSONObject

/**
 * The support requests waiting for an answer, one per pairId, kept in their own preferences file so
 * the full-screen request and the notification actions can read them in any process start.
 */
object IncomingRequests {
    private fun prefs(context: Context) = context.getSharedPreferences("requests", Context.MODE_PRIVATE)

    fun put(context: Context, pairId: String, name: String, requestId: String, expiresAt: Long) {
        val request = JSONObject().put("name", name).put("requestId", requestId).put("expiresAt", expiresAt)
            // A full-screen request rings for a minute at most, and never past the request's expiry.
            .put("ringUntil", minOf(expiresAt, System.currentTimeMillis() + 60_000))
        prefs(context).edit().putString(pairId, request.toString()).apply()
    }

    fun get(context: Context, pairId: String): JSONObject? {
        val request = prefs(context).getString(pairId, null)?.let(::JSONObject) ?: return null
        // An expired request counts as gone.
        return request.takeIf { System.currentTimeMillis() < it.optLong("expiresAt") }
    }

    fun remove(context: Context, pairId: String) {
        prefs(context).edit().remove(pairId).apply()
    }
}
