package il.milenia

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Performs the helper's touches and back/home on the owner's phone. RtcEngine calls it only while
 * control is on.
 */
class RemoteAccessibilityService : AccessibilityService() {
    companion object {
        // Set while the service is connected, so the app knows control can work.
        var instance: RemoteAccessibilityService? = null
    }

    // The touch in progress, from its down, performed as one stroke at its up.
    private var path: Path? = null
    private var downTime = 0L

    override fun onServiceConnected() { instance = this }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    // x and y are fractions of the shared screen.
    fun touch(action: String, x: Double, y: Double) {
        val size = screenSize(this)
        val px = (x * (size.widthPixels - 1)).toFloat()
        val py = (y * (size.heightPixels - 1)).toFloat()
        when (action) {
            "down" -> { path = Path().apply { moveTo(px, py) }; downTime = SystemClock.uptimeMillis() }
            "move" -> path?.lineTo(px, py)
            "up" -> path?.let {
                it.lineTo(px, py)
                path = null
                // The stroke lasts as long as the finger was down, so a long press stays one.
                val duration = (SystemClock.uptimeMillis() - downTime).coerceIn(1, GestureDescription.getMaxGestureDuration())
                dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(it, 0, duration)).build(), null, null)
            }
        }
    }

    fun global(action: String) {
        performGlobalAction(if (action == "home") GLOBAL_ACTION_HOME else GLOBAL_ACTION_BACK)
    }

    // Control turned off: the touch in progress is never performed.
    fun cancelRemoteTouch() { path = null }
}

// The whole display, bars included: what the capture mirrors and what gestures address.
@Suppress("DEPRECATION")
internal fun screenSize(context: Context) =
    DisplayMetrics().also { context.getSystemService(WindowManager::class.java)?.defaultDisplay?.getRealMetrics(it) }
