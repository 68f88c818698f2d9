/*
 * Polls a pairing server in the background to keep the local pair state and support-request
 * notifications current. doWork first sends any stored pending revoke, then posts credentials and
 * the current pair id to the status endpoint. The reply's pair list is applied on the remote
 * handler's thread, and request notifications are raised when availability is on. The companion
 * enqueues the same worker as a 15-minute periodic job and as a one-off check, both unique by name
 * and needing a network connection. A non-success HTTP status or any thrown exception returns
 * retry.
 */
package il.milenia

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ResumeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as FamilyApp
        val store = app.store
        val server = store.get("server")
        // With no server stored there is nothing to poll, so this returns success rather than
        // retry.
        if (server.isBlank()) return@withContext Result.success()
        try {
            // A pending revoke is sent first; the status check waits until it succeeds.
            val revokePair = store.get("revokePair")
            if (revokePair.isNotBlank()) {
                val body = store.credentials().put("pairId", revokePair).toString()
                    .toRequestBody("application/json".toMediaType())
                val posted = app.remote.http.newCall(Request.Builder().url("$server/revoke").post(body).build()).execute()
                posted.use { if (!it.isSuccessful) return@withContext Result.retry() }
                // Cleared only after a successful response, so a failed or thrown attempt leaves
                // the revoke in place for the next run.
                store.put("revokePair", "")
            }

            // Empty when nothing is paired; the status request is still sent with the credentials.
            val pairId = store.pair()?.optString("id").orEmpty()
            val body = store.credentials().put("pairId", pairId).toString()
                .toRequestBody("application/json".toMediaType())
            val response = app.remote.http.newCall(
                Request.Builder().url("$server/status").post(body).build(),
            ).execute()
            val data = response.use {
                if (!it.isSuccessful) return@withContext Result.retry()
                // A missing body makes the non-null assertion throw, which the catch below turns
                // into retry.
                JSONObject(it.body!!.string())
            }
            val pair = data.optJSONObject("pair")
            // The post is asynchronous, so the notification code below can run before this block.
            // pairId is captured here so the block can detect a pair change.
            app.remote.handler.post {
                // Skip the update if a revoke is pending or the pair changed while the request ran.
                if (store.get("revokePair").isNotBlank()) return@post
                if (store.pair()?.optString("id").orEmpty() != pairId) return@post
                // Without a pairs array the list becomes just the single pair, or is empty when
                // pair is null.
                val pairs = data.optJSONArray("pairs") ?: JSONArray().also { array ->
                    if (pair != null) array.put(pair)
                }
                store.setPairs(pairs, pair)
                app.remote.update {
                    copy(
                        pair = pair,
                        pairs = store.pairs(),
                    )
                }
                // A reply with no pair ends an active share or call, with notify set to false.
                if (pair == null && (app.remote.state.value.sharing || app.remote.state.value.inCall)) {
                    app.remote.stopSupport(notify = false)
                }
            }
            // An unset availability counts as "true".
            if (store.get("availability", "true") == "true") {
                val requestDetails = data.optJSONArray("requestDetails")
                val requests = data.optJSONArray("requests")
                // Only one source is used, in this order: requestDetails, then requests, then the
                // bare request flag for an owner pair.
                if (requestDetails != null) {
                    for (index in 0 until requestDetails.length()) {
                        val request = requestDetails.getJSONObject(index)
                        // expiresAt arrives in seconds and is turned into milliseconds; a missing
                        // value defaults to now plus 86,400 s, and for example 1,700,000,000
                        // becomes 1,700,000,000,000.
                        SupportNotifications.request(
                            app,
                            pairId = request.getString("pairId"),
                            name = request.optString("name"),
                            requestId = request.optString("requestId"),
                            expiresAt = request.optLong("expiresAt", System.currentTimeMillis() / 1000 + 86_400) * 1000,
                        )
                    }
                } else if (requests != null) {
                    for (index in 0 until requests.length()) {
                        val id = requests.getString(index)
                        // Reads the stored list, which may still be the one from before this
                        // response because the handler block may not have run yet.
                        val name = store.pairs().firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
                        SupportNotifications.request(app, id, name)
                    }
                } else if (data.optBoolean("request") && pair?.optString("role") == "owner") {
                    SupportNotifications.request(app, pair.optString("id"))
                }
            }
            Result.success()
        } catch (error: Exception) {
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // With KEEP, an existing schedule stays as it is, so calling this again does not
            // restart the 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "family-reconnect",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ResumeWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build(),
            )
        }

        fun checkSoon(context: Context) {
            // With KEEP, the call is dropped while an earlier check is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "family-check",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<ResumeWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }
}
