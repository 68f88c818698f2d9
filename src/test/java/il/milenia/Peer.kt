package il.milenia

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// The other phone, played over the protocol with its own credentials.
class Peer(val url: String, val name: String) {
    val credentials: JSONObject = JSONObject()
        .put("deviceId", UUID.randomUUID().toString()).put("deviceKey", UUID.randomUUID().toString())
    private val http = OkHttpClient()
    private val inbox = mutableListOf<JSONObject>()
    private var socket: WebSocket? = null

    fun register() {
        val body = JSONObject(credentials.toString()).put("name", name).toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$url/register").post(body).build()).execute().use {
            check(it.isSuccessful) { "register: ${it.code}" }
        }
    }

    fun connect(): JSONObject {
        val request = Request.Builder().url("${url.replaceFirst("https://", "wss://")}/ws").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject(credentials.toString()).put("revokePair", "").toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(inbox) { inbox += JSONObject(text) } }
        })
        return await("hello")
    }

    fun send(type: String, body: JSONObject = JSONObject()) { socket!!.send(body.put("type", type).toString()) }

    // The first queued message of this type; the others stay queued.
    fun await(type: String, timeoutMs: Long = 10000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            synchronized(inbox) { inbox.firstOrNull { it.optString("type") == type }?.let { inbox.remove(it); return it } }
            Thread.sleep(20)
        }
        throw AssertionError("$name: no $type in ${timeoutMs} ms")
    }

    fun close() { socket?.close(1000, null) }
}
