/*
 * Drives MainActivity under Robolectric through the owner's and the helper's support jobs, with a
 * Peer from JobSupport.pair acting as the other phone for signalling (`ready`, `offer`, `answer`,
 * `ice`, `ended`). SupportService never runs by itself here: each start the app asks for is taken
 * from the recorded starts and delivered by hand, the first through run and later ones through the
 * same controller with a growing startId. The tests then check remote.state flags together with
 * PeerConnection.last, its tracks, ScreenCapturerAndroid.last and the accessibility shadow. Every
 * test begins with paired, and done undoes the static and network state it leaves.
 */
package il.milenia

import android.Manifest
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription

// Screen sharing, voice and remote control with the other phone played by Peer over the server replacement and, on
// the data channel, by the stand-in's DataChannel.receive / sent.
@RunWith(RobolectricTestRunner::class)
class RtcJobsTest {
    /**
     * A new MainActivity per test; remote and app below are getters, so they always read this
     * rule's current activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val remote get() = rule.activity.remote
    private val app get() = rule.activity.application
    /**
     * Set only by paired; done checks isInitialized so a test that fails before pairing does not
     * throw again in cleanup.
     */
    private lateinit var peer: Peer

    companion object {
        /**
         * Reads JobSupport.server only for the side effect of its initialisation, before any rule
         * creates the activity; the value is discarded.
         */
        @BeforeClass @JvmStatic fun server() { JobSupport.server }
    }

    @After fun done() {
        // The connected accessibility service is kept in a static field, so clearing it stops one
        // test's service from being seen by the next.
        RemoteAccessibilityService.instance = null
        if (::peer.isInitialized) peer.close()
    }

    // Paired over the server; notifications allowed, so begin asks only for what the job needs.
    private fun paired(role: String) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The role is the app's side of the pair; the returned Peer takes the other side, so
        // paired("owner") makes the peer the helper.
        JobSupport.connect(remote)
        peer = JobSupport.pair(remote, role)
    }

    // The peer's next message of this type, while the app's main looper runs.
    private fun heard(type: String): JSONObject {
        var message: JSONObject? = null
        // runCatching turns a failed or timed-out await into null, so waitFor keeps polling; the
        // lambda stores the message as it returns true, so the value read afterwards is the one
        // that ended the wait.
        JobSupport.waitFor(type) { message = runCatching { peer.await(type, 30) }.getOrNull(); message != null }
        return message!!
    }

    /**
     * Offer, answer and ice carry the session taken from `ready`, which is why answer reads it
     * first.
     */
    private fun signal(session: String, payload: JSONObject) = JSONObject().put("session", session).put("payload", payload)

    // The next SupportService start, which Android only recorded.
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == SupportService::class.java.name }

    /**
     * Builds a fresh service and delivers the intent with startId 1; the returned controller takes
     * later intents with startId 2 or 3 through withIntent.
     */
    private fun run(intent: Intent) = Robolectric.buildService(SupportService::class.java, intent).create().startCommand(0, 1)

    // The peer takes `ready`, then the offer of that session, and answers it sending voice.
    private fun answer(): String {
        val session = heard("ready").getString("session")
        assertEquals(session, heard("offer").getString("session"))
        // A minimal SDP whose audio line is sendrecv, so the app's connection gets a remote
        // description that can carry voice both ways.
        peer.send("answer", signal(session, JSONObject().put("sdp", "v=0\r\nm=audio sendrecv\r\n")))
        // Waits for the data channel to reach OPEN, so later receive and sent calls act on an open
        // channel.
        JobSupport.waitFor("channel open") { PeerConnection.last.channel.state() == DataChannel.State.OPEN }
        return session
    }

    // Sharing as the consent's result starts it (ownerSharesTheScreenAndStopsFromTheNotification takes the path from
    // the screen).
    private fun share() = run(Intent().putExtra("projection", Intent())).also { answer() }

    /**
     * Re-parses the whole sent list on each call, so last() is always the newest message the app
     * put on the channel.
     */
    private fun sent() = PeerConnection.last.channel.sent.map(::JSONObject)

    // The microphone prompt of the activity, allowed.
    private fun allowMicrophone() {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Grants every requested permission, for example one requested gives IntArray(1) of
        // PERMISSION_GRANTED; the shadow grant just before makes later permission checks agree
        // with this result.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    // The accessibility service, connected as Android does once the user turns it on.
    private fun accessibility() = Robolectric.buildService(RemoteAccessibilityService::class.java).create().get()
        .also { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }

    /**
     * Scrolls first so the node is brought into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun ownerSharesTheScreenAndStopsFromTheNotification() {
        paired("owner")
        click("בקש תמיכה כעת")
        // The accessibility service is off: its disclosure first, then view-only.
        rule.onNodeWithText("הרשאת נגישות").assertExists()
        rule.onNodeWithText("המשך בלי שליטה").performClick()
        rule.waitForIdle()
        // The screen-capture consent the activity started for a result; RESULT_OK with an empty
        // Intent as data plays the user accepting it.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        // The accepted consent makes the app ask for a SupportService start, which is only
        // recorded; run performs it.
        val service = run(started())
        assertTrue(remote.state.value.sharing && ScreenCapturerAndroid.last.capturing)
        val session = answer()
        val candidate = "candidate:2 1 udp 1 10.0.0.2 9 typ host"
        peer.send("ice", signal(session, JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", candidate)))
        // The ice message travels through the server's socket, so the test polls until the
        // candidate reaches the connection.
        JobSupport.waitFor("ice") { PeerConnection.last.candidates.isNotEmpty() }
        assertEquals(SessionDescription.Type.ANSWER, PeerConnection.last.remote.type)
        assertEquals(candidate, PeerConnection.last.candidates.single().sdp)
        // STOP from the foreground notification reaches the running service.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(11)
        // Replays the notification action's saved intent into the same running service as startId
        // 2, as tapping it would.
        service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(remote.state.value.sharing || remote.session.isNotEmpty())
        heard("ended")
        assertTrue(PeerConnection.last.disposed && !ScreenCapturerAndroid.last.capturing)
    }

    @Test
    fun voiceFromThePeersRequestWithMuteListeningAndEndingVoiceOnly() {
        paired("owner")
        val service = share()
        PeerConnection.last.channel.receive("""{"type":"voice_request"}""")
        rule.onNodeWithText("הבן מבקש שיחה קולית").assertExists()
        rule.onNodeWithText("קבל").performClick()
        allowMicrophone()
        // Accepting the microphone leads to another SupportService start; it goes to the service
        // already running, with startId 2.
        service.withIntent(started()).startCommand(0, 2)
        assertTrue(remote.state.value.voiceActive)
        assertTrue(sent().any { it.getString("type") == "voice" && it.getBoolean("active") } && sent().any { it.getString("type") == "voice_request" })
        val pc = PeerConnection.last
        // single() fails unless exactly one audio track is sent and exactly one received, so a
        // duplicate track from voice would show here.
        val microphone = pc.transceivers.mapNotNull { it.sender?.track() }.filterIsInstance<AudioTrack>().single()
        val speaker = pc.transceivers.mapNotNull { it.receiver?.track() }.filterIsInstance<AudioTrack>().single()
        click("השתקת עצמי")
        assertFalse(remote.state.value.microphone || microphone.enabled)
        click("הפעלת המיקרופון")
        assertTrue(remote.state.value.microphone && microphone.enabled)
        click("לא לשמוע")
        assertFalse(remote.state.value.listening || speaker.enabled)
        click("לשמוע שוב")
        assertTrue(remote.state.value.listening && speaker.enabled)
        // A request while talking asks nothing.
        pc.channel.receive("""{"type":"voice_request"}""")
        // Runs the queued channel handler on the main looper before the assertion, so a prompt,
        // had one been shown, would already be in the state.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(remote.state.value.incomingVoice)
        click("סיום שיחה בלבד")
        // Ending voice only asks for one more start, delivered as startId 3; the sharing and the
        // session must outlive it.
        service.withIntent(started()).startCommand(0, 3)
        val state = remote.state.value
        assertTrue(!state.voiceActive && !microphone.enabled && state.sharing && remote.session.isNotEmpty())
        assertEquals(false, sent().last { it.getString("type") == "voice" }.getBoolean("active"))
    }

    @Test
    fun remoteControlPerformsTouchesAndBackHomeOnlyWhileOn() {
        paired("owner")
        share()
        // The shadow records every dispatched gesture and global action, so the counts below show
        // what control let through.
        val performed = shadowOf(accessibility())
        // Splits on ';': an item starting with '{' is sent as it is, any other word becomes a
        // touch with that action at x 0.5 and y 0.5; for example "down;up" sends two touch
        // messages and then runs the looper.
        val helper = { messages: String ->
            messages.split(';').forEach { PeerConnection.last.channel.receive(if (it.startsWith("{")) it else "{\"type\":\"touch\",\"action\":\"$it\",\"x\":0.5,\"y\":0.5}") }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Matches the toggle beside either label, so the same finder works while control is off
        // and while it is on.
        val switch = rule.onNode(isToggleable() and hasAnySibling(hasText("צפייה בלבד") or hasText("שליטה מרחוק מופעלת")))
        // Turning control on shows a disclosure that must be confirmed; afterwards the state and
        // the newest sent message must both report it as enabled.
        val controlOn = {
            switch.performScrollTo().performClick()
            rule.onNodeWithText("מה צפוי במהלך השליטה?").assertExists()
            rule.onNodeWithText("אשר").performClick()
            assertTrue(remote.state.value.control && sent().last().getBoolean("enabled"))
        }
        helper("down;up;{\"type\":\"global\",\"action\":\"home\"}")
        // Before control is on, neither touches nor global actions reach the accessibility
        // service.
        assertTrue(performed.gesturesDispatched.isEmpty() && performed.globalActionsPerformed.isEmpty())
        controlOn()
        helper("down;move;up;{\"type\":\"global\",\"action\":\"back\"};{\"type\":\"global\",\"action\":\"home\"}")
        // down, move and up form one gesture, so exactly one is dispatched; back and home follow
        // in the order they were sent.
        assertEquals(1, performed.gesturesDispatched.size)
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), performed.globalActionsPerformed)
        // Control off in the middle of a touch: its up, even after control is back, performs nothing.
        helper("down")
        switch.performClick()
        rule.waitForIdle()
        assertFalse(remote.state.value.control || sent().last().getBoolean("enabled"))
        controlOn()
        helper("up")
        // The up of a touch begun before control went off is dropped even after control returns,
        // so the count stays at one.
        assertEquals(1, performed.gesturesDispatched.size)
    }

    // Rules the jobs rest on: control only while sharing; Android ending the projection ends support.
    @Test
    fun controlNeedsSharingAndTheProjectionsEndStopsSupport() {
        paired("owner")
        // The accessibility service is connected first, so a refused control can only be due to
        // the missing sharing.
        accessibility()
        remote.setControl(true)
        assertFalse(remote.state.value.control)
        share()
        remote.setControl(true)
        assertTrue(remote.state.value.control)
        // Calls the projection's stop callback, as Android does when it ends the projection.
        ScreenCapturerAndroid.last.callback.onStop()
        heard("ended")
        assertFalse(remote.state.value.sharing || remote.state.value.control)
    }

    // The peer leaving drops its connection and session; its return resumes sharing with a new session.
    @Test
    fun peerLeavingAndReturningMakesANewSession() {
        paired("owner")
        share()
        val first = PeerConnection.last
        val old = remote.session
        // Closing the peer takes it offline, which the app answers by disposing of its connection.
        peer.close()
        JobSupport.waitFor("peer offline") { first.disposed }
        // Sharing stays on but the session is cleared, waiting for the peer to return.
        assertTrue(remote.state.value.sharing && remote.session.isEmpty())
        val again = Peer(JobSupport.server, peer.name)
        // The same deviceId and deviceKey let the new Peer come back as the same paired device.
        again.credentials.put("deviceId", peer.credentials.getString("deviceId")).put("deviceKey", peer.credentials.getString("deviceKey"))
        again.connect()
        peer = again
        // answer takes the new `ready` and offer; their session must differ from the one before
        // the peer left.
        assertNotEquals(old, answer())
        assertTrue(PeerConnection.last !== first && remote.session.isNotEmpty())
    }

    // A helper that ends voice only keeps viewing, though the voice's service stops and is destroyed.
    @Test
    fun helperEndingVoiceKeepsViewing() {
        paired("helper")
        // The peer is the owner here, and its `ready` starts the app's viewing as helper.
        peer.send("ready")
        JobSupport.waitFor("viewing") { remote.state.value.viewing }
        // The microphone is granted ahead of beginVoice, so the activity goes straight to the
        // service start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnIdle { rule.activity.beginVoice() }
        val service = run(started())
        assertTrue(remote.state.value.voiceActive)
        remote.endVoice()
        // Ending voice records one more start; delivered as startId 2, it makes the service stop
        // itself.
        service.withIntent(started()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Destroys the service as Android would after stopSelf; viewing and the session must
        // survive it.
        service.destroy()
        assertTrue(remote.state.value.viewing && !remote.state.value.voiceActive && remote.session.isNotEmpty())
    }
}
