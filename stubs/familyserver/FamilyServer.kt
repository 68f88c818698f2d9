// A stand-in for the family's server (HTTPS and WSS on loopback), for the tests and the start command.
package familyserver

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class FamilyServer {
    private class Device(val key: String, var name: String, var selected: String? = null)
    private class Code(val creator: String, val expiresAt: Long)
    private class Join(val creator: String, val joiner: String, val code: String)
    private class Pair(val id: String, val owner: String, val helper: String) {
        var session = ""
        // The helper's pending request: {pairId, name, requestId, expiresAt}.
        var request: JSONObject? = null
        fun peer(of: String) = if (of == owner) helper else owner
    }

    private val lock = Any()
    private val devices = HashMap<String, Device>()
    private val pairs = LinkedHashMap<String, Pair>()
    private val codes = HashMap<String, Code>()
    private val joins = HashMap<String, Join>()
    // The current socket of each connected device, and the device of each authenticated socket.
    private val sockets = HashMap<String, WebSocket>()
    private val devicesBySocket = HashMap<WebSocket, String>()
    private val random = SecureRandom()
    private val server = MockWebServer()

    fun start(port: Int = 0): String {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The client's JVM trusts this certificate through -Djavax.net.ssl.trustStore.
        val trustStore = File(System.getProperty("family.truststore", "target/family-truststore.p12")).absoluteFile
        trustStore.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("family", certificate.certificate)
            trustStore.outputStream().use { store(it, "family".toCharArray()) }
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("localhost"), port)
        return "https://localhost:${server.port}".also { println(it) }
    }

    fun shutdown() = server.shutdown()

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.path == "/ws") return MockResponse().withWebSocketUpgrade(listener)
            val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull() ?: return reply(400)
            synchronized(lock) {
                if (request.path == "/register") return register(body)
                val me = auth(body) ?: return reply(401)
                return when (request.path) {
                    "/revoke" -> {
                        revoke(me, body.optString("pairId"))
                        reply(200, JSONObject())
                    }
                    // The selection, the pairs, and the pending requests of the pairs this device owns.
                    "/status" -> reply(200, snapshot(me, body.optString("pairId")).put("requestDetails",
                        JSONArray(pairsOf(me).filter { it.owner == me }.mapNotNull { pending(it) })))
                    else -> reply(404)
                }
            }
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val message = runCatching { JSONObject(text) }.getOrNull()
            val me = devicesBySocket[webSocket]
            // The first frame has no type: it authenticates the socket.
            if (me == null) open(webSocket, message) else if (message != null) receive(me, message, text)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
    }

    private fun reply(code: Int, body: JSONObject? = null) = MockResponse().setResponseCode(code)
        .apply { if (body != null) setHeader("Content-Type", "application/json").setBody(body.toString()) }

    private fun now() = System.currentTimeMillis() / 1000

    // A new device is created; a known one must bring the same key.
    private fun register(body: JSONObject): MockResponse {
        val id = body.optString("deviceId")
        val key = body.optString("deviceKey")
        if (id.isEmpty() || key.isEmpty()) return reply(400)
        val device = devices.getOrPut(id) { Device(key, "") }
        if (device.key != key) return reply(401)
        device.name = body.optString("name")
        return reply(200, JSONObject())
    }

    private fun auth(body: JSONObject): String? =
        body.optString("deviceId").takeIf { it.isNotEmpty() && devices[it]?.key == body.optString("deviceKey") }

    private fun pairsOf(device: String) = pairs.values.filter { it.owner == device || it.helper == device }

    private fun pairOf(device: String, id: String?) = pairs[id]?.takeIf { it.owner == device || it.helper == device }

    private fun pending(pair: Pair) = pair.request?.takeIf { it.getLong("expiresAt") > now() }

    // The pair as this device sees it: the peer's name, this device's role, the peer's presence.
    private fun view(pair: Pair, device: String) = JSONObject().put("id", pair.id)
        .put("name", devices.getValue(pair.peer(device)).name)
        .put("role", if (pair.owner == device) "owner" else "helper")
        .put("online", sockets.containsKey(pair.peer(device)))

    // The requested pair is selected if it is the device's, else the remembered one, else the first.
    private fun snapshot(device: String, requested: String?): JSONObject {
        val remembered = devices.getValue(device)
        val pair = pairOf(device, requested) ?: pairOf(device, remembered.selected) ?: pairsOf(device).firstOrNull()
        remembered.selected = pair?.id
        return JSONObject().put("pair", pair?.let { view(it, device) } ?: JSONObject.NULL)
            .put("pairs", JSONArray(pairsOf(device).map { view(it, device) })).put("ice", JSONArray())
    }

    private fun message(type: String, pairId: String? = null) = JSONObject().put("type", type).put("pairId", pairId)

    private fun send(device: String, message: JSONObject) { sockets[device]?.send(message.toString()) }

    // The pair is deleted with its session and request; the other member gets its new selection.
    private fun revoke(device: String, id: String) {
        val pair = pairOf(device, id) ?: return
        pairs.remove(pair.id)
        val other = pair.peer(device)
        send(other, snapshot(other, null).put("type", "revoked").put("pairId", pair.id))
    }

    private fun open(socket: WebSocket, frame: JSONObject?) {
        val me = frame?.let { auth(it) }
        // An unknown device or a wrong key closes the socket.
        if (frame == null || me == null) {
            socket.close(1008, "unknown device")
            return
        }
        val revokePair = frame.optString("revokePair")
        revoke(me, revokePair)
        devicesBySocket[socket] = me
        sockets[me] = socket
        send(me, snapshot(me, frame.optString("pairId")).put("type", "hello").put("revokeAck", revokePair.isNotEmpty()))
        for (pair in pairsOf(me)) {
            // A request that waited for the owner is announced again.
            if (pair.owner == me) pending(pair)?.let { send(me, JSONObject(it.toString()).put("type", "support_requested")) }
            send(pair.peer(me), message("peer_online", pair.id))
        }
    }

    private fun closed(socket: WebSocket) = synchronized(lock) {
        val me = devicesBySocket.remove(socket)
        // A socket replaced by a newer one of the same device does not take it offline.
        if (me != null && sockets[me] === socket) {
            sockets.remove(me)
            for (pair in pairsOf(me)) send(pair.peer(me), message("peer_offline", pair.id))
        }
    }

    private fun receive(me: String, body: JSONObject, text: String) {
        // Pair messages name their pair; the selection is assumed otherwise.
        val pair = pairOf(me, body.optString("pairId").ifEmpty { devices.getValue(me).selected })
        when (val type = body.optString("type")) {
            "create_code" -> {
                var code: String
                do code = "%06d".format(random.nextInt(1_000_000)) while ((codes[code]?.expiresAt ?: 0) > now())
                codes[code] = Code(me, now() + 300)
                send(me, message("code").put("code", code).put("expiresIn", 300))
            }
            "join" -> {
                val code = body.optString("code").filter(Char::isDigit)
                val created = codes[code]?.takeIf { it.expiresAt > now() && it.creator != me }
                    ?: return send(me, message("error").put("message", "הקוד שגוי או שפג תוקפו"))
                val requestId = UUID.randomUUID().toString()
                joins[requestId] = Join(created.creator, me, code)
                send(me, message("waiting"))
                send(created.creator, message("approval").put("requestId", requestId).put("name", devices.getValue(me).name))
            }
            "approve", "deny" -> {
                val join = joins[body.optString("requestId")]?.takeIf { it.creator == me } ?: return
                joins.remove(body.optString("requestId"))
                if (type == "deny") return send(join.joiner, message("error").put("message", "בן המשפחה לא אישר את הצימוד"))
                codes.remove(join.code)
                val created = Pair(UUID.randomUUID().toString(), me, join.joiner).also { pairs[it.id] = it }
                for (device in listOf(me, join.joiner)) send(device, snapshot(device, created.id).put("type", "paired"))
            }
            "select_pair" -> pair?.let { devices.getValue(me).selected = it.id }
            "request_support" -> if (pair?.helper == me) {
                pair.request = JSONObject().put("pairId", pair.id).put("name", devices.getValue(me).name)
                    .put("requestId", UUID.randomUUID().toString()).put("expiresAt", now() + 600)
                send(me, message("waiting_support"))
                send(pair.owner, JSONObject(pair.request.toString()).put("type", "support_requested"))
            }
            "ready" -> if (pair?.owner == me && sockets.containsKey(pair.helper)) {
                pair.session = UUID.randomUUID().toString()
                pair.request = null
                for (device in listOf(pair.owner, pair.helper)) send(device, message("ready", pair.id).put("session", pair.session).put("ice", JSONArray()))
            }
            "offer", "answer", "ice" -> if (pair != null && pair.session.isNotEmpty() && body.optString("session") == pair.session) {
                sockets[pair.peer(me)]?.send(text)
            }
            "end" -> if (pair != null) {
                pair.session = ""
                pair.request = null
                send(pair.peer(me), message("ended", pair.id))
            }
        }
    }

    companion object {
        // One server per JVM, even across class loaders: its URL is kept in a system property.
        fun shared(): String = synchronized(System.getProperties()) {
            System.getProperty("family.server.url") ?: FamilyServer().start().also { System.setProperty("family.server.url", it) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            FamilyServer().start(args.getOrNull(0)?.toInt() ?: 8443)
            Thread.currentThread().join()
        }
    }
}
