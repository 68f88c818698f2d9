package il.milenia

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Connecting, pairing by code, devices and request settings, through FamilyScreen.
@RunWith(RobolectricTestRunner::class)
class ConnectPairingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val remote get() = rule.activity.remote
    private val state get() = remote.state.value

    companion object {
        @BeforeClass @JvmStatic fun server() { JobSupport.server }
    }

    private fun text(value: String): SemanticsNodeInteraction = rule.onNodeWithText(value).performScrollTo()

    private fun saveServer(address: String) {
        rule.onNodeWithText("כתובת שרת מאובטחת (wss://...)").performTextInput(address)
        rule.onNodeWithText("שם המכשיר").performTextReplacement("הטלפון של אבא")
        text("שמור ורענן חיבור").performClick()
    }

    @Test
    fun settingsConnectToTheServer() {
        saveServer(JobSupport.server)
        JobSupport.waitFor("connected") { state.connected }
        rule.onNodeWithText("מחובר בצורה מאובטחת").assertExists()
        rule.onNodeWithText("מוכנים לחיבור ראשון").assertExists()
        assertEquals("הטלפון של אבא", remote.store.get("name"))
    }

    @Test
    fun addressWithAPathIsRefused() {
        saveServer("${JobSupport.server}/family")
        rule.onNodeWithText("פעולה לא הושלמה").assertExists()
        assertEquals("יש להזין כתובת HTTPS של שרת Family Remote, ללא נתיב", state.error)
        assertEquals("", remote.store.get("server"))
    }

    @Test
    fun serverThatIsDownIsRetried() {
        // A port that takes connections but speaks no TLS: every attempt fails and is counted.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val attempts = AtomicInteger()
        thread(isDaemon = true) { runCatching { while (true) socket.accept().also { attempts.incrementAndGet() }.close() } }
        remote.setServer("https://localhost:${socket.localPort}", "אבא")
        JobSupport.waitFor("retry text") { state.status == "אין חיבור לשרת. ננסה שוב אוטומטית" }
        val before = attempts.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        JobSupport.waitFor("second attempt") { attempts.get() > before }
        assertFalse(state.connected)
        socket.close()
    }

    @Test
    fun ownerShowsCodeAndApprovesTheHelper() {
        JobSupport.connect(remote)
        text("אני רוצה לקבל עזרה").performClick()
        text("הצגת קוד חיבור").performClick()
        JobSupport.waitFor("code") { state.code.length == 6 }
        text(state.code.chunked(3).joinToString(" ")).assertExists()
        val helper = Peer(JobSupport.server, "נכד").apply { register(); connect() }
        helper.send("join", JSONObject().put("code", state.code))
        JobSupport.waitFor("approval") { state.approval != null }
        rule.onNodeWithText("אשר").performClick()
        assertEquals("helper", helper.await("paired").getJSONObject("pair").getString("role"))
        JobSupport.waitFor("paired") { state.pair != null }
        // The pair is kept: a controller made as after a restart starts with it.
        val restarted = RemoteController(rule.activity.application as FamilyApp).state.value.pair!!
        assertEquals("owner", restarted.getString("role"))
        assertEquals("נכד", restarted.getString("name"))
    }

    @Test
    fun ownerDeniesAndNobodyIsPaired() {
        JobSupport.connect(remote)
        text("אני רוצה לקבל עזרה").performClick()
        text("הצגת קוד חיבור").performClick()
        JobSupport.waitFor("code") { state.code.isNotEmpty() }
        val helper = Peer(JobSupport.server, "זר").apply { register(); connect() }
        helper.send("join", JSONObject().put("code", state.code))
        JobSupport.waitFor("approval") { state.approval != null }
        rule.onNodeWithText("דחה").performClick()
        helper.await("error")
        rule.waitForIdle()
        assertNull(state.pair)
        assertTrue(remote.store.pairs().isEmpty())
    }

    @Test
    fun helperTypesTheCodeAndJoins() {
        JobSupport.connect(remote)
        val owner = Peer(JobSupport.server, "סבתא").apply { register(); connect() }
        owner.send("create_code")
        val code = owner.await("code").getString("code")
        text("אני רוצה לעזור").performClick()
        val field = rule.onNode(hasText("000000") or hasText(code.take(5)))
        // Digits only, at most six: joining waits for the sixth.
        field.performTextInput("a" + code.take(5))
        text("חיבור לבן המשפחה").assertIsNotEnabled()
        field.performTextInput(code.drop(5) + "79")
        rule.onNodeWithText(code).assertExists()
        text("חיבור לבן המשפחה").assertIsEnabled().performClick()
        owner.send("approve", JSONObject().put("requestId", owner.await("approval").getString("requestId")))
        JobSupport.waitFor("paired") { state.pair != null }
        assertEquals("helper", state.pair!!.getString("role"))
        assertEquals("סבתא", state.pair!!.getString("name"))
    }

    @Test
    fun devicesListSelectsAddsAndCancels() {
        JobSupport.connect(remote)
        JobSupport.pair(remote, "owner", "סבתא")
        JobSupport.pair(remote, "owner", "סבא")
        text("סבא • נוכחי").assertExists()
        text("סבתא").performClick()
        rule.waitForIdle()
        assertEquals("סבתא", state.pair!!.getString("name"))
        assertEquals(state.pair!!.getString("id"), remote.store.pair()!!.getString("id"))
        text("סבתא • נוכחי").assertExists()
        // Adding starts the role cards; cancel ends it.
        text("הוספת מכשיר").performClick()
        assertTrue(state.addingDevice)
        text("אני רוצה לקבל עזרה").assertExists()
        text("ביטול").performClick()
        assertFalse(state.addingDevice)
        // While sharing, adding is refused.
        rule.runOnIdle { remote.startSharing(Intent(), false) }
        assertTrue(state.sharing)
        text("הוספת מכשיר").assertIsNotEnabled()
        rule.runOnIdle { remote.addDevice() }
        assertEquals("סיימו תמיכה לפני הוספת מכשיר", state.error)
        assertFalse(state.addingDevice)
    }

    @Test
    fun ownerRequestSettingsOpenTheirPages() {
        JobSupport.connect(remote)
        JobSupport.pair(remote, "owner")
        val app = shadowOf(rule.activity.application)
        // The panel's second switch, after availability, is the full-screen one.
        val fullScreen = rule.onAllNodes(isToggleable())[1]
        rule.onNodeWithText("מסך בקשה מלא ללא צליל").assertExists()
        fullScreen.performScrollTo().performClick()
        assertEquals("true", remote.store.get("fullscreenRequests"))
        // The overlay permission is missing, so switching on asks for it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        val pages = mapOf(
            "1. אישור הופעה מעל אפליקציות אחרות" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "2. אישור פעילות ברקע כשהמסך כבוי" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "מתן אופי חשוב לבקשת חירום" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "הגדרות התראות" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "ביטול הגבלת סוללה" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        )
        pages.forEach { (label, action) ->
            text(label).performClick()
            assertEquals(label, action, app.nextStartedActivity.action)
        }
        // Off: stored, and the settings buttons go away.
        fullScreen.performScrollTo().performClick()
        assertEquals("false", remote.store.get("fullscreenRequests"))
        rule.onNodeWithText("1. אישור הופעה מעל אפליקציות אחרות").assertDoesNotExist()
    }
}
