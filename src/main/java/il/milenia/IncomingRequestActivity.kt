package il.milenia

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class IncomingRequestActivity : ComponentActivity() {
    /**
     * Compose state, so a new pairId from onNewIntent recomposes the screen and restarts the
     * close-watch effect below.
     */
    private var pairId by mutableStateOf("")
    /**
     * Blocks repeat taps on approve while a keyguard dismissal is pending; cleared again if the
     * user cancels or the dismissal fails.
     */
    private var accepting = false
    private var autoClose = false

    private val remote: RemoteController get() = (application as FamilyApp).remote

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the window
        // flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Holds the screen on for as long as the request is displayed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        readIntent(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF76D8C8), background = Color(0xFF102F35))) {
                // The layout is right-to-left whatever the device locale is.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    // Polls every 500 ms. It closes when the stored request disappears, or, for a
                    // ringing request, once the current time reaches its ringUntil.
                    LaunchedEffect(pairId) {
                        while (true) {
                            val pending = IncomingRequests.get(this@IncomingRequestActivity, pairId) ?: break
                            if (autoClose && System.currentTimeMillis() >= pending.optLong("ringUntil")) break
                            delay(500)
                        }
                        finish()
                    }

                    // Read on each recomposition; the screen refreshes when pairId changes, not
                    // when the stored request changes.
                    val request = IncomingRequests.get(this, pairId)
                    // Falls back to a fixed label when the request has no name or is already gone.
                    val name = request?.optString("name") ?: "בן המשפחה"
                    Surface(Modifier.fillMaxSize(), color = Color(0xFF102F35)) {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .systemBarsPadding()
                                .verticalScroll(rememberScrollState())
                                .padding(28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text("Family Remote", color = Color(0xFFB3DAD5), fontSize = 23.sp)
                            Spacer(Modifier.height(40.dp))
                            Box(
                                Modifier
                                    .size(112.dp)
                                    .background(Color(0xFF21565C), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Rounded.VolunteerActivism,
                                    contentDescription = null,
                                    modifier = Modifier.size(62.dp),
                                    tint = Color(0xFF99EDDC)
                                )
                            }
                            Spacer(Modifier.height(30.dp))
                            Text(name, color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                            Text("רוצה להתחבר אליך", color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(22.dp))
                            Text(
                                "בקשה לצפייה במסך ולשליטה כדי לעזור לך.\nהגישה תתחיל רק אחרי אישורך ואישור Android.",
                                color = Color(0xFFCEE5E0),
                                fontSize = 20.sp,
                                lineHeight = 30.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(42.dp))
                            Button(
                                onClick = ::approve,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp)
                            ) {
                                Text("אשר עזרה", fontSize = 25.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(16.dp))
                            OutlinedButton(
                                onClick = ::decline,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 68.dp)
                            ) {
                                Text("לא עכשיו", fontSize = 23.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun readIntent(intent: Intent) {
        // A new intent starts a fresh attempt, so any earlier approve guard is dropped.
        accepting = false
        // A missing extra becomes an empty id rather than null.
        pairId = intent.getStringExtra("pairId").orEmpty()
        autoClose = intent.getBooleanExtra("ring", false)
        // Closes straight away when no stored request matches this id.
        if (IncomingRequests.get(this, pairId) == null) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    private fun approve() {
        // Re-checks the request, because it may have gone since the screen was drawn.
        if (accepting || IncomingRequests.get(this, pairId) == null) return
        accepting = true
        val km = getSystemService(KeyguardManager::class.java)
        // If the device is already unlocked, approval opens directly with no keyguard prompt.
        if (!km.isKeyguardLocked) {
            openApproval()
            return
        }
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = openApproval()
            override fun onDismissCancelled() { accepting = false }
            override fun onDismissError() { accepting = false }
        })
    }

    private fun openApproval() {
        // The request can vanish while the user is unlocking, so it is checked again before
        // handing off.
        if (IncomingRequests.get(this, pairId) == null) {
            finish()
            return
        }
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and clears any activities above
        // it, instead of stacking a second copy.
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction("ACCEPT_SUPPORT")
                .putExtra("pairId", pairId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        finish()
    }

    private fun decline() {
        // Runs the receiver's decline handling directly in this process instead of sending a
        // broadcast.
        RequestActionReceiver().onReceive(
            this,
            Intent(this, RequestActionReceiver::class.java)
                .setAction("DECLINE_SUPPORT")
                .putExtra("pairId", pairId)
        )
        finish()
    }
}
