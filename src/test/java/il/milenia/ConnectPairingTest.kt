package il.milenia

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectPairingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val remote get() = rule.activity.remote

    companion object {
        @BeforeClass @JvmStatic fun server() { JobSupport.server }
    }

    @Test
    fun settingsConnectToTheServer() {
        rule.onNodeWithText("כתובת שרת מאובטחת (wss://...)").performTextInput(JobSupport.server)
        rule.onNodeWithText("שם המכשיר").performTextReplacement("הטלפון של אבא")
        rule.onNodeWithText("שמור ורענן חיבור").performScrollTo().performClick()
        JobSupport.waitFor("connected") { remote.state.value.connected }
        rule.onNodeWithText("מחובר בצורה מאובטחת").assertExists()
        rule.onNodeWithText("מוכנים לחיבור ראשון").assertExists()
        assertEquals("הטלפון של אבא", remote.store.get("name"))
    }
}
