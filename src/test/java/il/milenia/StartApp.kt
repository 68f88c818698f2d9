package il.milenia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would (FamilyApp, then MainActivity) under Robolectric, not a test:
 * mvn -q test -Dtest=StartApp -Dfamily.server=https://localhost:8443
 * The setting family.server names the running server replacement (without it, one starts in this JVM).
 * Prints the texts on the screen and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // Known before FamilyApp builds its HTTPS client, which reads the trust store once.
        private lateinit var server: String
        @BeforeClass @JvmStatic fun server() { server = System.getProperty("family.server") ?: familyserver.FamilyServer.shared() }
    }

    @Test
    fun start() {
        // The settings panel, as a person fills it in.
        rule.onNodeWithText("כתובת שרת מאובטחת (wss://...)").performTextInput(server)
        rule.onNodeWithText("שם המכשיר").performTextReplacement("הטלפון של סבתא")
        rule.onNodeWithText("שמור ורענן חיבור").performScrollTo().performClick()
        JobSupport.waitFor("connected", 20_000) { rule.activity.remote.state.value.connected }
        rule.onNodeWithText("Family Remote").performScrollTo()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        rule.runOnIdle {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
