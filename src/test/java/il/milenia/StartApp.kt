package il.milenia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    @Test
    fun start() {
        val server = System.getProperty("family.server") ?: familyserver.FamilyServer.shared()
        rule.runOnIdle { rule.activity.remote.setServer(server, "הטלפון של סבתא") }
        val deadline = System.currentTimeMillis() + 20_000
        while (!rule.activity.remote.state.value.connected && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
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
