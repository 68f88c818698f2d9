/*
 * Hosts the Compose screen and turns its start requests into runtime permission prompts and a
 * foreground SupportService launch. begin and beginVoice save the caller's choices in fields and
 * ask for any missing permissions. The permission callback, or a direct call when nothing is
 * missing, then runs beginAuthorized, which reads those fields. An owner session goes through the
 * screen-capture consent dialog, whose result starts the service with the projection data. An
 * ACCEPT_SUPPORT intent selects its pair and raises acceptFromNotification for the screen to
 * consume.
 */
package il.milenia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
  /**
   * These three fields carry the caller's choices across the permission dialog, because the
   * launcher callback only receives the grant results.
   */
  private var voiceOnly = false
  private var voiceWanted = false
  private var pendingOwner = true
  val remote: RemoteController get() = (application as FamilyApp).remote
  /**
   * Compose state, so a change made in onNewIntent recomposes FamilyScreen with the new
   * startAcceptance value.
   */
  var acceptFromNotification by mutableStateOf(false)

  private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    AvailabilityService.start(this)
    if (!granted) remote.error("כדי שבקשות יקפצו מחוץ לאפליקציה יש לאפשר התראות בהגדרות Android של Family Remote")
  }

  /**
   * The grant map is ignored here. beginAuthorized checks the microphone itself and reports a
   * refusal on its own.
   */
  private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    beginAuthorized()
  }

  private val projection = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    if (result.resultCode == RESULT_OK && result.data != null) {
      ContextCompat.startForegroundService(
        this,
        Intent(this, SupportService::class.java)
          .putExtra("projection", result.data)
          .putExtra("microphone", voiceWanted && microphoneGranted())
          .putExtra("control", remote.requestedControl),
      )
    } else {
      remote.error("שיתוף המסך לא אושר. ניתן לנסות שוב כשתרצו")
    }
  }

  private fun microphoneGranted() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  fun enableAvailability() {
    remote.setAvailability(true)
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      // The flag is saved before the prompt, so this path asks for notifications at most once.
      // Later calls only mark the user as available.
      if (remote.store.get("notificationAsked") != "true") {
        remote.store.put("notificationAsked", "true")
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
  }

  fun begin(owner: Boolean, voice: Boolean) {
    pendingOwner = owner
    voiceWanted = voice
    voiceOnly = false
    val request = mutableListOf<String>()
    // Unlike enableAvailability, begin asks for the notification permission again on every call
    // until it is granted.
    if (voice && !microphoneGranted()) request += Manifest.permission.RECORD_AUDIO
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      request += Manifest.permission.POST_NOTIFICATIONS
    }
    if (request.isNotEmpty()) permissions.launch(request.toTypedArray()) else beginAuthorized()
  }

  fun beginVoice() {
    voiceOnly = true
    voiceWanted = true
    val request = mutableListOf<String>()
    if (!microphoneGranted()) request += Manifest.permission.RECORD_AUDIO
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      request += Manifest.permission.POST_NOTIFICATIONS
    }
    if (request.isNotEmpty()) permissions.launch(request.toTypedArray()) else beginAuthorized()
  }

  private fun beginAuthorized() {
    // With no selected pair, nothing starts and no error is shown.
    if (remote.state.value.pair == null) return
    if (voiceOnly) {
      if (!microphoneGranted()) {
        remote.error("כדי לדבר יש לאשר הרשאת מיקרופון. המסך והשליטה ממשיכים ללא שיחה")
        return
      }
      // Voice-only adds audio to the running service through an action rather than starting a new
      // capture.
      ContextCompat.startForegroundService(this, Intent(this, SupportService::class.java).setAction("START_VOICE"))
      return
    }
    if (pendingOwner) {
      val manager = getSystemService(MediaProjectionManager::class.java)
      // On API 34 and later the consent dialog is set up for the default display.
      val intent = if (Build.VERSION.SDK_INT >= 34) manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) else manager.createScreenCaptureIntent()
      projection.launch(intent)
    } else {
      // A non-owner never captures the screen. With the microphone available it starts the service
      // for audio, otherwise it only sends a support request.
      if (voiceWanted && microphoneGranted()) ContextCompat.startForegroundService(this, Intent(this, SupportService::class.java).putExtra("microphone", true))
      else remote.requestSupport()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The pair from the notification is selected before the screen is composed, so the acceptance
    // flow opens on that pair.
    intent?.takeIf { it.action == "ACCEPT_SUPPORT" }?.getStringExtra("pairId")?.let(remote::selectPair)
    acceptFromNotification = intent?.action == "ACCEPT_SUPPORT"
    setContent {
      FamilyTheme {
        FamilyScreen(
          remote = remote,
          onBegin = ::begin,
          onBeginVoice = ::beginVoice,
          onEnableAvailability = ::enableAvailability,
          startAcceptance = acceptFromNotification,
          onStartAcceptanceConsumed = { acceptFromNotification = false },
        )
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent keeps getIntent in step with the latest delivery.
    setIntent(intent)
    intent.takeIf { it.action == "ACCEPT_SUPPORT" }?.getStringExtra("pairId")?.let(remote::selectPair)
    acceptFromNotification = intent.action == "ACCEPT_SUPPORT"
  }

  override fun onResume() {
    super.onResume()
    remote.setActivityVisible(true)
    // Increments settingsRevision on every resume, so observers see a change each time the
    // activity comes to the front.
    remote.update { it.copy(settingsRevision = it.settingsRevision + 1) }
    remote.connect()
    AvailabilityService.start(this)
  }

  override fun onStop() {
    remote.setActivityVisible(false)
    super.onStop()
  }
}
