/*
 * Keeps this client's link to a pairing and support server and turns server messages into UiState
 * changes published through state. Connecting takes two steps: connect posts credentials to
 * /register over HTTPS, and a 2xx answer lets openSocket open a wss /ws socket that sends a hello
 * and feeds each text frame to receive on the main thread. Each asynchronous callback keeps the
 * generation value from when its attempt began and is dropped once generation has moved on.
 * Because of this, lost, setServer and revoke can abandon old attempts just by incrementing it.
 * Screen sharing, viewing and voice run through rtc, and stopSupport resets all of their UiState
 * fields together.
 */
package il.milenia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class RemoteController(val app: FamilyApp) {
    val store: SecureStore get() = app.store
    /**
     * The first state is built from the store, and availability counts as on unless "false" or
     * some other non-"true" value is stored.
     */
    val state = MutableStateFlow(UiState(pair = store.pair(), pairs = store.pairs(), availability = store.get("availability", "true") == "true"))
    /**
     * OkHttp callbacks, except onOpen, hand their work to this main-looper handler, so state
     * changes and the retry timer run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * With a ping interval set, OkHttp fails a WebSocket whose pong does not come back, and that
     * failure reaches lost through onFailure.
     */
    val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Created on first use, so a controller that never shares or views does not build an
     * RtcEngine.
     */
    val rtc by lazy { RtcEngine(this) }

    var session = ""
        private set
    private var socket: WebSocket? = null
    /**
     * Identifies the current connection attempt; callbacks that captured an older value are
     * ignored.
     */
    private var generation = 0
    /**
     * Counts consecutive losses for the backoff in lost and is reset to 0 by hello or paired.
     */
    private var retry = 0
    var activityVisible = false
    var requestedControl = false
    /**
     * A helper's support request still waiting to be sent; it is resent on every hello or paired
     * until waiting_support or stopSupport clears it.
     */
    private var supportQueued = false
    /**
     * Ice list from the last hello or paired, replaced by a ready message's list when that message
     * carries one.
     */
    private var ice = JSONArray()
    /**
     * True from connect until hello, paired or lost, so overlapping register calls are not
     * started.
     */
    private var connecting = false
    var serviceActive = false

    /**
     * A single Runnable instance, so that removeCallbacks can cancel a retry that is already
     * scheduled.
     */
    private val retryTask = Runnable { connect() }

    fun update(change: UiState.() -> UiState) { state.value = state.value.change() }
    fun error(message: String) = update { copy(error = message) }

    fun clearError() = update { copy(error = null) }

    fun setServer(url: String, name: String) {
        val uri = runCatching { URI(url.trim().trimEnd('/')) }.getOrNull()
        if (uri?.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null || !uri.path.isNullOrEmpty()) return error("יש להזין כתובת HTTPS של שרת Family Remote, ללא נתיב")
        // Pairs and a pending revoke belong to the stored server, so switching is refused until
        // both are gone.
        if (store.pairs().isNotEmpty() || store.get("revokePair").isNotEmpty()) return error("לפני החלפת שרת יש להסיר את המכשירים המוכרים ולהמתין לאישור השרת")
        // Bumping generation and cancelling the socket drops every callback from the old server,
        // and clearing connecting lets the connect below start even if a register call is still in
        // flight.
        generation++
        socket?.cancel(); socket = null
        connecting = false
        store.put("server", uri.toString())
        // The device name is trimmed, cut to 60 characters, and replaced by a default when blank.
        store.put("name", name.trim().take(60).ifBlank { "הטלפון המשפחתי" })
        update { copy(connected = false, status = "מתחברים לשרת…") }
        connect()
    }

    fun connect() {
        if (connecting || state.value.connected || store.get("server").isBlank()) return
        connecting = true
        // A retry already scheduled is cancelled, so it cannot start a second attempt after this
        // one.
        handler.removeCallbacks(retryTask)
        val current = ++generation
        val body = store.credentials().put("name", store.get("name", "משפחה")).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${store.get("server")}/register").post(body).build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { handler.post {
                if (current == generation) lost("אין חיבור לשרת. ננסה שוב אוטומטית")
            } }
            override fun onResponse(call: Call, response: Response) {
                // Only the status code is needed, and use closes the response body.
                val code = response.use { it.code }
                handler.post {
                    if (current != generation) return@post
                    // A 2xx answer moves on to the socket and leaves connecting true until hello
                    // arrives.
                    if (code in 200..299) return@post openSocket(current)
                    // 400 and 401 mean the credentials were refused, 429 means rate limiting, and
                    // anything else counts as server trouble; every case ends in lost and so is
                    // retried.
                    val message =
                        if (code == 400 || code == 401) "פרטי המכשיר לא אושרו בשרת ($code)"
                        else if (code == 429) "יותר מדי ניסיונות. ננסה שוב אוטומטית"
                        else "השרת אינו זמין כרגע ($code). מנסים שוב"
                    lost(message)
                }
            }
        })
    }

    private fun openSocket(current: Int) {
        val url = "${store.get("server").replaceFirst("https://", "wss://")}/ws"
        val request = Request.Builder().url(url).build()
        // A socket left open by an earlier attempt (a hello held back by a pending revoke) is
        // closed first; its callbacks belong to an older generation and are dropped.
        socket?.cancel()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // onOpen runs on an OkHttp thread and checks generation directly; a stale socket
                // is cancelled instead of sending.
                if (current != generation) return webSocket.cancel()
                // The hello carries the credentials, the selected pair id and any pending revoke;
                // with no pair, put receives null, and org.json removes the key.
                webSocket.send(store.credentials()
                    .put("pairId", store.pair()?.optString("id"))
                    .put("revokePair", store.get("revokePair"))
                    .toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) { handler.post {
                if (current != generation) return@post
                // A frame that does not parse or has no type only shows an error and leaves the
                // connection up.
                runCatching { receive(JSONObject(text)) }.onFailure { error("התקבלה הודעה לא תקינה מהשרת") }
            } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post { if (current == generation) lost("החיבור נותק. מנסים להתחבר מחדש…") }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post { if (current == generation) lost("החיבור נסגר. מנסים שוב…") }
            }
        })
    }

    /**
     * Bumps generation so that every remaining callback of the dropped attempt is ignored, then
     * clears the socket, session and peer before it schedules the next connect.
     */
    private fun lost(message: String) {
        generation++
        connecting = false
        socket?.cancel(); socket = null
        session = ""
        rtc.resetPeer()
        update { copy(connected = false, status = message, remoteControlAllowed = false, peerOnline = false) }
        handler.removeCallbacks(retryTask)
        // Exponential backoff with jitter: retry 0 waits 1000–1499 ms, retry 3 waits 8000–8499 ms,
        // and from retry 5 onward the wait stays at 32000–32499 ms.
        val delay = (1_000L shl retry.coerceAtMost(5)) + Random.nextLong(500)
        retry++
        handler.postDelayed(retryTask, delay)
    }

    /**
     * Returns false, after showing an error, when not connected, and false when there is no socket
     * or it refuses the frame. The selected pair id is added unless the payload already names one,
     * and type is written into the caller's payload object.
     */
    fun send(type: String, payload: JSONObject = JSONObject()): Boolean {
        if (!state.value.connected) return error("ממתינים לחיבור לשרת").let { false }
        if (!payload.has("pairId")) store.pair()?.optString("id")?.let { payload.put("pairId", it) }
        return socket?.send(payload.put("type", type).toString()) == true
    }

    fun signal(type: String, payload: JSONObject) {
        // Signalling goes out only while a session is set, wrapped as session plus payload.
        if (session.isNotEmpty()) send(type, JSONObject().put("session", session).put("payload", payload))
    }

    private fun receive(message: JSONObject) {
        val type = message.getString("type")
        val messagePairId = message.optString("pairId")
        // ended, revoked and ready for any pair close that pair's pending support-request
        // notification, whether or not the pair is selected.
        if (messagePairId.isNotBlank() && (type == "ended" || type == "revoked" || type == "ready")) {
            SupportNotifications.cancelRequest(app, messagePairId)
        }
        // Events about a pair other than the selected one only notify or update the pair list
        if (messagePairId.isNotBlank() && messagePairId != state.value.pair?.optString("id")) {
            when (type) {
                "support_requested" -> {
                    // A request from a non-selected pair notifies only while the activity is
                    // visible or availability is on. expiresAt is in seconds and defaults to now
                    // plus 86400 seconds, and it is turned into milliseconds for the notification.
                    if (activityVisible || store.get("availability", "true") == "true") {
                        SupportNotifications.request(
                            app, messagePairId, message.optString("name"), message.optString("requestId"),
                            message.optLong("expiresAt", System.currentTimeMillis() / 1000 + 86_400) * 1000
                        )
                    }
                    return
                }
                "peer_online", "peer_offline" -> {
                    // The matching pair is copied before online is changed, so the JSONObject held
                    // in the previous state is left untouched.
                    update {
                        val changedPairs = pairs.map { value ->
                            if (value.optString("id") == messagePairId) JSONObject(value.toString())
                                .put("online", type == "peer_online") else value
                        }
                        copy(pairs = changedPairs)
                    }
                    return
                }
                "revoked" -> Unit
                else -> return
            }
        }
        when (type) {
            "code" -> update { copy(code = message.getString("code"), codeDeadline = SystemClock.elapsedRealtime() + message.getLong("expiresIn") * 1000, status = "מסרו את הקוד לבן המשפחה") }
            "waiting" -> update { copy(status = "ממתינים לאישור בטלפון של בן המשפחה") }
            "approval" -> update { copy(approval = message) }
            "waiting_support" -> {
                supportQueued = false
                update { copy(status = "הבקשה נשלחה. ממתינים לאישור שיתוף מסך", inCall = true, waitingSupport = false) }
            }
            "support_requested" -> {
                update { copy(status = "בן המשפחה מבקש להתחיל תמיכה", supportRequested = true) }
                // While already sharing, the request is answered with ready at once; otherwise it
                // notifies under the same availability rule as above.
                if (state.value.sharing) send("ready") else {
                    if (!activityVisible && store.get("availability", "true") != "true") return
                    SupportNotifications.request(
                        app, messagePairId, message.optString("name"), message.optString("requestId"),
                        message.optLong("expiresAt", System.currentTimeMillis() / 1000 + 86_400) * 1000
                    )
                }
            }
            "paired", "hello" -> {
                connecting = false
                retry = 0
                val nextPair = message.optJSONObject("pair")
                // A different pair from the server ends any active sharing, viewing or voice, and
                // tells the server first.
                if (nextPair?.optString("id") != state.value.pair?.optString("id") &&
                    (state.value.sharing || state.value.viewing || state.value.voiceActive)
                ) stopSupport()
                if (message.optBoolean("revokeAck")) store.put("revokePair", "")
                // While a revoke is still unacknowledged, the pair list is not applied and the
                // state stays disconnected; the open socket is cancelled by the next openSocket.
                if (store.get("revokePair").isNotEmpty()) return
                // Without a pairs array, the list holds only the given pair, or is empty when
                // there is none.
                val pairs = message.optJSONArray("pairs") ?: JSONArray().apply { nextPair?.let { put(it) } }
                store.setPairs(pairs, nextPair)
                if (message.optBoolean("revokeAck")) store.put("revokePair", "")
                ice = message.optJSONArray("ice") ?: JSONArray()
                update {
                    copy(
                        connected = true,
                        pair = nextPair,
                        code = "",
                        status = if (nextPair == null) "מוכנים לחיבור ראשון" else "המכשיר המשפחתי שמור ומוכר",
                        approval = null,
                        peerOnline = nextPair?.optBoolean("online") == true,
                        pairs = store.pairs(),
                        addingDevice = if (type == "paired") false else addingDevice
                    )
                }
                // Losing the pair stops support without sending end, because there is no pair to
                // address.
                if (nextPair == null && (state.value.sharing || state.value.microphoneAvailable || state.value.inCall)) stopSupport(false)
                // The availability service runs only with a pair, and it is started here only
                // while the activity is visible.
                if (nextPair == null) app.stopService(Intent(app, AvailabilityService::class.java))
                else if (activityVisible) AvailabilityService.start(app)
                if (nextPair?.optString("role") == "helper" && supportQueued) flushSupportRequest()
                // A sharing owner whose peer is already online announces ready again after
                // reconnecting.
                if (state.value.sharing && nextPair != null && state.value.peerOnline) send("ready")
            }
            "peer_online" -> {
                update { copy(status = "בן המשפחה מחובר", peerOnline = true) }
                if (state.value.sharing) send("ready")
            }
            "peer_offline" -> {
                session = ""
                rtc.resetPeer()
                update { copy(status = "בן המשפחה לא מחובר. הצימוד נשמר", remoteControlAllowed = false, peerOnline = false) }
            }
            "ready" -> {
                // An owner ignores ready unless it is sharing; a helper always accepts it.
                if (state.value.pair?.optString("role") == "owner" && !state.value.sharing) return
                session = message.getString("session")
                ice = message.optJSONArray("ice") ?: ice
                // The second argument is true only for the owner role.
                rtc.createPeer(ice, state.value.pair?.optString("role") == "owner")
                update { copy(status = "מחברים וידאו מוצפן…", supportRequested = false, inCall = true, viewing = pair?.optString("role") == "helper") }
            }
            "offer", "answer", "ice" -> {
                // Signalling from any session other than the current one is discarded.
                if (message.optString("session") == session && session.isNotEmpty()) {
                    rtc.signal(type, message.getJSONObject("payload"))
                }
            }
            "ended" -> stopSupport(false)
            "revoked" -> {
                // A revoke naming a pair stops support only when that pair is selected; a revoke
                // with no pair id always stops it.
                if (messagePairId.isNotBlank()) {
                    if (messagePairId == state.value.pair?.optString("id")) stopSupport(false)
                } else stopSupport(false)
                // The server's pair, which may be null, becomes the selected pair.
                val removedPair = message.optJSONObject("pair")
                val pairs = message.optJSONArray("pairs") ?: JSONArray()
                store.setPairs(pairs, removedPair)
                update { copy(status = "המכשיר הוסר מהרשימה", pair = removedPair, code = "", approval = null, peerOnline = removedPair?.optBoolean("online") == true, pairs = store.pairs()) }
            }
            "error" -> error(message.optString("message", "אירעה שגיאה"))
        }
    }

    /**
     * The approval is cleared even when send fails, for example while disconnected.
     */
    fun approve(yes: Boolean) {
        state.value.approval?.let {
            send(if (yes) "approve" else "deny", JSONObject().put("requestId", it.getString("requestId")))
        }
        update { copy(approval = null) }
    }

    fun requestSupport() {
        // Only a helper may request support; the request is sent now, or by the hello or paired
        // after connect.
        if (store.pair()?.optString("role") != "helper") return
        supportQueued = true
        update { copy(status = "שולחים בקשה; אם אין חיבור היא תישלח כשהרשת תחזור", waitingSupport = true) }
        if (state.value.connected) flushSupportRequest() else connect()
    }

    fun selectPair(id: String) {
        // An unknown id or the already selected id changes nothing.
        val nextPair = store.pairs().firstOrNull { it.optString("id") == id } ?: return
        if (id == state.value.pair?.optString("id")) return
        stopSupport()
        store.setPair(nextPair)
        update { copy(status = "נבחר ${nextPair.optString("name")}", pair = nextPair, code = "", approval = null, peerOnline = nextPair.optBoolean("online"), addingDevice = false) }
        // When offline, the new selection reaches the server through the pairId in the next hello
        // instead.
        if (state.value.connected) send("select_pair", JSONObject().put("pairId", id)) else connect()
    }

    fun addDevice() {
        // A new device cannot be added during active sharing, viewing or voice.
        if (state.value.sharing || state.value.viewing || state.value.voiceActive) {
            return error("סיימו תמיכה לפני הוספת מכשיר")
        }
        update { copy(code = "", approval = null, addingDevice = true) }
    }

    fun cancelAddDevice() { update { copy(code = "", addingDevice = false) } }

    fun createVideoView(context: Context) = rtc.createVideoView(context)

    fun releaseVideoView() = rtc.releaseVideoView()

    // The viewer's layout changes under the finger (full screen toggled or the viewer closed), so a
    // touch in progress stops here; the video view itself is released with its AndroidView.
    fun destroy() = rtc.cancelTouch()

    private fun flushSupportRequest() { send("request_support") }

    fun setAvailability(enabled: Boolean) {
        // Stored as the string "true" or "false", the same form the initial state compares
        // against.
        store.put("availability", enabled.toString())
        update { copy(availability = enabled) }
        if (enabled) AvailabilityService.start(app)
        else app.stopService(Intent(app, AvailabilityService::class.java))
    }

    /**
     * Only an owner can share. Any exception during capture, state update or send rolls everything
     * back through stopSupport and shows an error.
     */
    fun startSharing(data: Intent, microphone: Boolean, allowControl: Boolean = false) {
        if (store.pair()?.optString("role") != "owner") return
        runCatching {
            SupportNotifications.cancelRequest(app, store.pair()?.optString("id").orEmpty())
            rtc.startCapture(data)
            update {
                copy(
                    sharing = true, supportRequested = false,
                    microphone = false, microphoneAvailable = false,
                    status = "שיתוף המסך והגישה פעילים",
                    control = allowControl && RemoteAccessibilityService.instance != null
                )
            }
            // Microphone flags were just reset to false; startVoice sets them again when a
            // microphone was requested.
            if (microphone) startVoice()
            send("ready")
        }.onFailure {
            stopSupport()
            error("לא ניתן להתחיל שיתוף מסך. יש לאשר שוב את בקשת Android")
        }
    }

    fun startVoice() {
        app.getSystemService(NotificationManager::class.java).cancel(13)
        update {
            copy(
                microphone = true, microphoneAvailable = true, voiceActive = true,
                listening = true, incomingVoice = false
            )
        }
        rtc.setMicrophone(true)
        rtc.setListeningEnabled(true)
        rtc.requestVoice()
    }

    fun setMicrophone(enabled: Boolean) {
        // Ignored unless a voice session is active.
        if (!state.value.voiceActive) return
        rtc.setMicrophone(enabled)
        update { copy(microphone = enabled) }
    }

    fun setListening(enabled: Boolean) {
        rtc.setListeningEnabled(enabled)
        // rtc is always told, but the listening flag stays false unless voice is active.
        update { copy(listening = enabled && voiceActive) }
    }

    fun receiveVoiceRequest() {
        // A request that arrives during active voice is ignored; otherwise it raises a flag and a
        // notification.
        if (state.value.voiceActive) return
        update { copy(incomingVoice = true) }
        SupportNotifications.voiceRequest(app)
    }

    fun declineVoice() {
        update { copy(incomingVoice = false) }
        app.getSystemService(NotificationManager::class.java).cancel(13)
    }

    /**
     * notifyPeer is passed to rtc, and updateService sends STOP_VOICE to SupportService only while
     * serviceActive is set.
     */
    fun endVoice(notifyPeer: Boolean = true, updateService: Boolean = true) {
        rtc.stopVoice(notifyPeer)
        update {
            copy(
                microphoneAvailable = false, microphone = false, voiceActive = false,
                listening = false,
                incomingVoice = false
            )
        }
        app.getSystemService(NotificationManager::class.java).cancel(13)
        if (updateService && serviceActive)
            app.startService(Intent(app, SupportService::class.java).setAction("STOP_VOICE"))
    }

    fun setControl(enabled: Boolean) {
        // Turning control off also cancels any remote touch in progress.
        if (!enabled) RemoteAccessibilityService.instance?.cancelRemoteTouch()
        // Control can only be on while sharing.
        update { copy(control = enabled && sharing) }
        rtc.publishControlState()
    }

    fun stopSupport(notify: Boolean = true) {
        // Clearing supportQueued keeps a later hello from resending an abandoned request.
        supportQueued = false
        // end is sent only when notify is true and the connection is up.
        if (notify && state.value.connected) send("end")
        session = ""
        rtc.stop()
        SupportNotifications.cancelRequest(app, store.pair()?.optString("id").orEmpty())
        app.getSystemService(NotificationManager::class.java).cancel(13)
        update {
            copy(
                sharing = false, viewing = false, inCall = false, supportRequested = false,
                waitingSupport = false, remoteControlAllowed = false, control = false,
                peerConnected = false, videoWidth = 0, videoHeight = 0, streamInfo = "", frameStalled = false,
                status = "התמיכה הסתיימה. הצימוד נשמר",
                microphoneAvailable = false, microphone = false, voiceActive = false,
                listening = false,
                incomingVoice = false
            )
        }
        app.stopService(Intent(app, SupportService::class.java))
    }

    /**
     * Only one revoke can be pending. Local state is cleared at once, and the server request
     * follows; if it fails, the pending id is still carried in the next hello.
     */
    fun revoke() {
        if (store.get("revokePair").isNotBlank()) return error("ממתינים לאישור הסרת המכשיר הקודם מהשרת")
        app.stopService(Intent(app, AvailabilityService::class.java))
        store.beginRevoke()
        stopSupport()
        update { copy(status = "המכשיר הוסר כאן. מאמתים הסרה בשרת…", pair = null, peerOnline = false, pairs = store.pairs()) }
        // beginRevoke has stored the pair id to revoke, and the request body reads it back from
        // the store.
        val body = store.credentials().put("pairId", store.get("revokePair")).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("${store.get("server")}/revoke").post(body).build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { error("הצימוד בוטל כאן; הביטול אצל בן המשפחה יושלם כשיחזור האינטרנט") }
            }
            override fun onResponse(call: Call, response: Response) {
                // A non-2xx answer does nothing, so the revoke stays pending.
                val ok = response.use { it.isSuccessful }
                handler.post { if (ok) {
                    store.put("revokePair", "")
                    if (state.value.connected) {
                        // connect returns early while connected, so the link is torn down first to
                        // force a fresh register and hello.
                        generation++; socket?.cancel(); socket = null
                        update { copy(connected = false) }; connecting = false
                    }
                    connect()
                } }
            }
        })
    }
}
