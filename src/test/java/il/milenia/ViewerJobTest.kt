package il.milenia

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class ViewerJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val remote get() = rule.activity.remote
    private val quality = """{"type":"quality","quality":"SHARP"}"""

    companion object {
        @BeforeClass @JvmStatic fun server() { JobSupport.server }
    }

    // The app is the helper; the owner shares and sends `ready`, so the server gives both a session.
    private fun view(): Peer {
        JobSupport.connect(remote)
        val owner = JobSupport.pair(remote, "helper")
        rule.onNodeWithText("בקשו לראות את המסך").assertExists()
        owner.send("ready")
        JobSupport.waitFor("viewing") { remote.state.value.viewing }
        return owner
    }

    // The owner offers its screen and the control channel; the app answers through the server.
    private fun answer(owner: Peer): PeerConnection {
        val pc = PeerConnection.last
        val sdp = "v=0\r\nm=video sendonly\r\nm=application\r\n"
        owner.send("offer", JSONObject().put("session", remote.session).put("payload", JSONObject().put("sdp", sdp)))
        JobSupport.waitFor("link up") { remote.state.value.peerConnected }
        owner.await("answer")
        return pc
    }

    @Test
    fun helperViewsTheOwnersScreen() {
        val owner = view()
        // The viewer replaces the main screen; the status panel and the top bar both tell the status.
        rule.onNodeWithText("בקשו לראות את המסך").assertDoesNotExist()
        rule.onAllNodesWithText("מחברים וידאו מוצפן…").assertCountEquals(2)
        val pc = answer(owner)
        rule.onAllNodesWithText("התמיכה פעילה • חיבור מוצפן").assertCountEquals(2)
        // The first frame's size closes the status panel.
        pc.remoteVideo.deliver(VideoFrame(1080, 2340))
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText("התמיכה פעילה • חיבור מוצפן").assertCountEquals(1)
        rule.onNodeWithText("חד").performClick()
        assertEquals(listOf(quality), pc.channel.sent)
        // Hidden tools take both bars away; frames stop, and after three stats reports the banner shows.
        rule.onNodeWithContentDescription("הסתרת כלים").performClick()
        rule.onNodeWithText("סיום").assertDoesNotExist()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        rule.onNodeWithText("התמונה נעצרה").assertExists()
        rule.onNodeWithText("רענון התמונה").performClick()
        assertEquals(listOf(quality, quality), pc.channel.sent)
        // A fresh frame ends the stall at the next report.
        pc.remoteVideo.deliver(VideoFrame(1080, 2340))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithText("התמונה נעצרה").assertDoesNotExist()
        // The tools come back, with the stream's size from the stats.
        rule.onNodeWithContentDescription("כלים ואיכות תמונה").performClick()
        rule.onNodeWithText("סיום").assertExists()
        rule.onNodeWithText("1080×2340", substring = true).assertExists()
    }

    @Test
    fun endButtonEndsSupportAndTheMainScreenReturns() {
        val owner = view()
        val pc = PeerConnection.last
        rule.onNodeWithText("סיום").performClick()
        owner.await("ended")
        assertTrue(pc.disposed)
        rule.onNodeWithText("התמיכה הסתיימה. הצימוד נשמר").assertExists()
        rule.onNodeWithText("בקשו לראות את המסך").assertExists()
    }

    @Test
    fun backAndHomeFollowTheOwnersControlAndGoAsGlobalMessages() {
        val pc = answer(view())
        rule.onNodeWithText("חזרה").assertIsNotEnabled()
        // The owner allows control and reports the quality in use.
        pc.channel.receive("""{"type":"control","enabled":true,"quality":"FAST"}""")
        shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithText("מהיר").assertIsSelected()
        rule.onNodeWithText("חזרה").performClick()
        rule.onNodeWithText("בית").performClick()
        assertEquals(listOf("""{"type":"global","action":"back"}""", """{"type":"global","action":"home"}"""), pc.channel.sent)
        pc.channel.receive("""{"type":"control","enabled":false,"quality":"FAST"}""")
        shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithText("בית").assertIsNotEnabled()
        rule.onNodeWithText("חזרה").assertIsNotEnabled()
    }
}
