package il.milenia

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

// Shared by the job tests: the server replacement of this JVM (start it in @BeforeClass, before
// FamilyApp builds its HTTPS client) and waiting while the main looper runs the network's replies.
object JobSupport {
    val server: String get() = familyserver.FamilyServer.shared()

    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun connect(remote: RemoteController, name: String = "הטלפון שלי") {
        remote.setServer(server, name)
        waitFor("connected") { remote.state.value.connected }
    }

    // Pairs the connected app with a new peer over the server: the owner makes the code, the
    // helper joins with it and the owner approves.
    fun pair(remote: RemoteController, appRole: String, peerName: String = "סבתא"): Peer {
        val peer = Peer(server, peerName).apply { register(); connect() }
        if (appRole == "owner") {
            remote.send("create_code")
            waitFor("code") { remote.state.value.code.isNotEmpty() }
            peer.send("join", JSONObject().put("code", remote.state.value.code))
            waitFor("approval") { remote.state.value.approval != null }
            remote.approve(true)
        } else {
            peer.send("create_code")
            remote.send("join", JSONObject().put("code", peer.await("code").getString("code")))
            peer.send("approve", JSONObject().put("requestId", peer.await("approval").getString("requestId")))
        }
        waitFor("paired") { remote.state.value.pair != null }
        peer.await("paired")
        return peer
    }
}
