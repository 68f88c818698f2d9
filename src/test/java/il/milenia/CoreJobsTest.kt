package il.milenia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Support requests, revoke, availability and the background check through the app's own classes, with the other
// phone played by Peer.
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<FamilyApp>()
    private val remote get() = app.remote
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    companion object {
        @BeforeClass @JvmStatic fun server() { JobSupport.server }
    }

    private fun pairId() = remote.store.pair()!!.getString("id")
    private fun title(note: Notification) = note.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun work() = runBlocking { TestListenableWorkerBuilder<ResumeWorker>(app).build().doWork() }
    private fun closedServer() = ServerSocket(0).use { "https://localhost:${it.localPort}" }

    @Test
    fun helpersRequestRingsOnTheOwnerWhoApprovesThenDeclines() {
        remote.store.put("fullscreenRequests", "true")
        JobSupport.connect(remote)
        val peer = JobSupport.pair(remote, "owner")
        val id = pairId()
        peer.send("request_support")
        JobSupport.waitFor("notification") { notifications.getNotification(id, 12) != null }
        val note = notifications.getNotification(id, 12)
        assertEquals("סבתא מבקש/ת לעזור לך", title(note))
        ActivityScenario.launch<IncomingRequestActivity>(shadowOf(note.fullScreenIntent).savedIntent)
        rule.onNodeWithText("סבתא").assertExists()
        rule.onNodeWithText("אשר עזרה").performClick()
        val accept = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, accept.component!!.className)
        assertEquals("ACCEPT_SUPPORT" to id, accept.action to accept.getStringExtra("pairId"))
        // The accepted request starts sharing, first offering the accessibility service.
        ActivityScenario.launch<MainActivity>(accept)
        rule.onNodeWithText("המשך בלי שליטה").assertExists()
        note.actions[1].actionIntent.send()
        JobSupport.waitFor("declined") { IncomingRequests.get(app, id) == null }
        assertNull(notifications.getNotification(id, 12))
        assertEquals(id, peer.await("ended").getString("pairId"))
    }

    @Test
    fun helperAsksToSeeTheOwnersScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        JobSupport.connect(remote)
        val peer = JobSupport.pair(remote, "helper")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("בקשו לראות את המסך").performScrollTo().performClick()
        assertEquals("הטלפון שלי", peer.await("support_requested").getString("name"))
        JobSupport.waitFor("request taken") { remote.state.value.inCall }
        rule.onNodeWithText("הבקשה נשלחה. ממתינים לאישור שיתוף מסך").assertExists()
        rule.onNodeWithText("בקשו לראות את המסך").assertIsNotEnabled()
    }

    @Test
    fun revokeDialogRemovesThePairHereAndAtTheServer() {
        ActivityScenario.launch(MainActivity::class.java)
        JobSupport.connect(remote)
        val peer = JobSupport.pair(remote, "owner")
        val id = pairId()
        rule.onNodeWithText("בטל חיבור מכשיר מורשה").performScrollTo().performClick()
        rule.onNodeWithText("בטל חיבור").performClick()
        assertEquals(id, peer.await("revoked").getString("pairId"))
        JobSupport.waitFor("reconnected") { remote.state.value.connected && remote.store.get("revokePair").isEmpty() }
        assertTrue(remote.store.pairs().isEmpty())
        rule.onNodeWithText("אני רוצה לקבל עזרה").assertExists()
    }

    @Test
    fun failedRevokeIsCarriedByTheNextSocket() {
        JobSupport.connect(remote)
        val peer = JobSupport.pair(remote, "helper")
        val id = pairId()
        remote.store.put("server", closedServer())
        remote.revoke()
        JobSupport.waitFor("revoke failed") { remote.state.value.error?.startsWith("הצימוד בוטל כאן") == true }
        assertEquals(id, remote.store.get("revokePair"))
        // The server is back, and the connection drops; the app reconnects after its backoff.
        remote.store.put("server", JobSupport.server)
        remote.http.dispatcher.cancelAll()
        JobSupport.waitFor("revokeAck", 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            remote.state.value.connected && remote.store.get("revokePair").isEmpty()
        }
        assertEquals(id, peer.await("revoked").getString("pairId"))
        assertTrue(remote.store.pairs().isEmpty())
    }

    @Test
    fun availabilitySwitchRunsAndStopsItsService() {
        ActivityScenario.launch(MainActivity::class.java)
        JobSupport.connect(remote)
        JobSupport.pair(remote, "helper")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals("false", remote.store.get("availability"))
        shadowOf(app).clearStartedServices()
        rule.onNode(isToggleable()).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(AvailabilityService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(AvailabilityService::class.java, start).create().startCommand(0, 1)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals("זמינים לבקשות תמיכה מהמשפחה", title(ongoing))
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The notification's action switches availability off and stops the service.
        service.withIntent(shadowOf(ongoing.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun workerSendsThePendingRevokeThenAppliesStatusAndNotifies() {
        JobSupport.connect(remote)
        val kept = JobSupport.pair(remote, "owner")
        val revoked = JobSupport.pair(remote, "owner", "דוד")
        JobSupport.waitFor("two pairs") { remote.store.pairs().size == 2 }
        // Offline, a request comes in and a revoke waits for the server.
        remote.http.dispatcher.cancelAll()
        JobSupport.waitFor("offline") { !remote.state.value.connected }
        kept.send("request_support")
        kept.await("waiting_support")
        val gone = pairId()
        remote.store.beginRevoke()
        assertEquals(Result.success(), work())
        assertEquals(gone, revoked.await("revoked").getString("pairId"))
        assertEquals("", remote.store.get("revokePair"))
        shadowOf(Looper.getMainLooper()).idle()
        val id = remote.state.value.pair!!.getString("id")
        assertEquals(listOf(id), remote.store.pairs().map { it.getString("id") })
        assertEquals("סבתא מבקש/ת לעזור לך", title(notifications.getNotification(id, 12)))
        assertTrue(IncomingRequests.get(app, id)!!.getString("requestId").isNotEmpty())
    }

    @Test
    fun workerRetriesWhileTheServerFails() {
        remote.store.put("revokePair", "x")
        // A closed port, then a server that does not know this device (401), for /revoke and /status.
        remote.store.put("server", closedServer())
        assertEquals(Result.retry(), work())
        remote.store.put("server", JobSupport.server)
        assertEquals(Result.retry(), work())
        assertEquals("x", remote.store.get("revokePair"))
        remote.store.put("revokePair", "")
        assertEquals(Result.retry(), work())
    }

    @Test
    fun availabilityOffKeepsRequestsSilent() {
        JobSupport.connect(remote)
        val peer = JobSupport.pair(remote, "owner")
        remote.setAvailability(false)
        peer.send("request_support")
        JobSupport.waitFor("request") { remote.state.value.supportRequested }
        assertEquals(Result.success(), work())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun revokeAndRequestRules() {
        val store = remote.store
        store.setPairs(JSONArray().put(JSONObject().put("id", "a")).put(JSONObject().put("id", "b")), JSONObject().put("id", "b"))
        store.beginRevoke()
        assertEquals("b" to null, store.get("revokePair") to store.pair())
        assertEquals(listOf("a"), store.pairs().map { it.getString("id") })
        // A second revoke waits for the first one's confirmation.
        store.setPair(JSONObject().put("id", "a"))
        remote.revoke()
        assertEquals("b" to "a", store.get("revokePair") to store.pair()?.getString("id"))
        // An expired request is gone, and its full-screen request closes at once.
        IncomingRequests.put(app, "a", "סבתא", "r", System.currentTimeMillis() - 1)
        assertNull(IncomingRequests.get(app, "a"))
        val intent = Intent(app, IncomingRequestActivity::class.java).putExtra("pairId", "a")
        assertTrue(Robolectric.buildActivity(IncomingRequestActivity::class.java, intent).create().get().isFinishing)
    }
}
