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
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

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
   * notificationAccept value.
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
    // flow opens on that pair. A recreated activity keeps its saved acceptance instead, because its
    // intent still carries the accept after the screen has consumed it.
    if (savedInstanceState == null) intent?.takeIf { it.action == "ACCEPT_SUPPORT" }?.getStringExtra("pairId")?.let(remote::selectPair)
    acceptFromNotification = savedInstanceState?.getBoolean("acceptFromNotification") ?: (intent?.action == "ACCEPT_SUPPORT")
    setContent {
      FamilyTheme {
        FamilyScreen(
          controller = remote,
          begin = ::begin,
          beginVoice = ::beginVoice,
          enableAvailability = ::enableAvailability,
          notificationAccept = acceptFromNotification,
          consumedAccept = { acceptFromNotification = false },
        )
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean("acceptFromNotification", acceptFromNotification)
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
    remote.activityVisible = true
    // Increments settingsRevision on every resume, so observers see a change each time the
    // activity comes to the front, and refreshes whether the accessibility service is on.
    remote.update { copy(settingsRevision = settingsRevision + 1, accessibilityEnabled = RemoteAccessibilityService.instance != null) }
    remote.connect()
    AvailabilityService.start(this)
  }

  override fun onStop() {
    remote.activityVisible = false
    super.onStop()
  }
}

internal val Teal = Color(0xFF155E63)
private val Ink = Color(0xFF142F3D)
internal val Muted = Color(0xFF536A79)
private val Background = Color(0xFFF4F7FB)

@Composable
internal fun FamilyTheme(content: @Composable () -> Unit) {
    // Every screen inside the theme is laid out right-to-left. Text that must stay left-to-right
    // has to override this locally.
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Teal, onPrimary = Color.White, secondary = Color(0xFF397883), background = Background, onBackground = Ink, surface = Color.White, onSurface = Ink, error = Color(0xFFAA3030)),
        typography = Typography(bodyLarge = MaterialTheme.typography.bodyLarge.copy(fontSize = 20.sp, lineHeight = 30.sp), bodyMedium = MaterialTheme.typography.bodyMedium.copy(fontSize = 17.sp, lineHeight = 26.sp), labelLarge = MaterialTheme.typography.labelLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold)),
        content = { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content) },
    )
}

@Composable
internal fun FamilyScreen(controller: RemoteController, begin: (Boolean, Boolean) -> Unit, beginVoice: () -> Unit, enableAvailability: () -> Unit, notificationAccept: Boolean, consumedAccept: () -> Unit) {
    val uiState = controller.state.collectAsStateWithLifecycle()
    val state by uiState
    // Settings start open only when no server has been stored yet.
    var settings by remember { mutableStateOf(controller.store.get("server").isBlank()) }
    var server by remember { mutableStateOf(controller.store.get("server")) }
    var name by remember { mutableStateOf(controller.store.get("name", "הטלפון שלי")) }
    val roleState = remember { mutableStateOf("") }; val codeState = remember { mutableStateOf("") }
    var role by roleState
    // Unlike the other state here, the voice choice survives configuration changes.
    var voice by rememberSaveableState()
    val accessibilityDisclosureState = remember { mutableStateOf(false) }
    var accessibilityDisclosure by accessibilityDisclosureState
    var shareAfterAccessibility by remember { mutableStateOf(false) }
    var revokeDialog by remember { mutableStateOf(false) }
    val fullScreenRequests = remember { mutableStateOf(controller.store.get("fullscreenRequests") == "true") }
    val controlDisclosureState = remember { mutableStateOf(false) }
    var controlDisclosure by controlDisclosureState
    // False when there is no pair, so an unpaired device is treated as a non-owner.
    val isOwner = state.pair?.optString("role") == "owner"
    // Runs again whenever the paired device id changes, not on every recomposition. Availability
    // defaults to on when nothing has been stored.
    LaunchedEffect(state.pair?.optString("id")) {
        if (state.pair != null && controller.store.get("availability", "true") == "true") enableAvailability()
    }
    // Acts on a notification accept only once the owner is connected and a support request is
    // pending. If these conditions arrive in a different order, the effect re-runs when the keys
    // change.
    LaunchedEffect(notificationAccept, state.supportRequested, state.connected) {
        if (notificationAccept && isOwner && state.connected && state.supportRequested) {
            // Consumes the accept before acting on it, so a later change in the keys cannot start
            // sharing a second time.
            consumedAccept()
            if (!state.sharing) {
                // The control request is recorded before sharing starts. If the accessibility
                // service is not running, sharing waits until it is enabled, or until the user
                // chooses to continue without control.
                controller.requestedControl = true
                if (RemoteAccessibilityService.instance == null) {
                    shareAfterAccessibility = true
                    accessibilityDisclosure = true
                } else begin(true, false)
            }
        }
    }
    // Finishes a deferred share once accessibility becomes enabled. The flag is cleared first so
    // sharing starts only once.
    LaunchedEffect(state.accessibilityEnabled, shareAfterAccessibility) {
        if (shareAfterAccessibility && state.accessibilityEnabled) {
            shareAfterAccessibility = false
            begin(true, voice)
        }
    }
    if (state.incomingVoice) {
        AlertDialog(onDismissRequest = controller::declineVoice,
            confirmButton = { TextButton(onClick = DeclineVoiceAndBegin(controller, beginVoice)) { Text("קבל") } },
            dismissButton = { TextButton(onClick = controller::declineVoice) { Text("דחה") } },
            title = { Text("הבן מבקש שיחה קולית") },
            text = { Text("בשיחה קולית אפשר גם לראות את המסך שלו, אך אי אפשר להפעיל אותו.") })
    }
    state.error?.let { error ->
        AlertDialog(onDismissRequest = controller::clearError, confirmButton = { TextButton(onClick = controller::clearError) { Text("הבנתי") } }, title = { Text("פעולה לא הושלמה") }, text = { Text(error) })
    }
    state.approval?.let { approval ->
        AlertDialog(onDismissRequest = { controller.approve(false) },
            confirmButton = { TextButton(onClick = { controller.approve(true) }) { Text("אשר") } },
            dismissButton = { TextButton(onClick = { controller.approve(false) }) { Text("דחה") } },
            title = { Text("מכשיר חדש ממתין לאישור") },
            text = { Text("${approval.optString("name")} מבקש להיות מכשיר מוכר. אשרו רק אם אתם מזהים את בן המשפחה שכרגע מסרתם לו את הקוד. הוא יוכל לבקש תמיכה בהמשך ללא קוד חדש.") })
    }
    if (accessibilityDisclosure) AlertDialog(onDismissRequest = { accessibilityDisclosure = false; shareAfterAccessibility = false },
        confirmButton = { TextButton(onClick = OpenAccessibilitySettings(controller, accessibilityDisclosureState)) { Text("פתח הגדרות") } },
        dismissButton = { TextButton(onClick = {
            accessibilityDisclosure = false
            if (shareAfterAccessibility) {
                // Continuing without accessibility downgrades the request to view-only before
                // sharing starts.
                shareAfterAccessibility = false
                controller.requestedControl = false
                begin(true, voice)
            }
        }) { Text(if (shareAfterAccessibility) "המשך בלי שליטה" else "לא עכשיו") } },
        title = { Text("הרשאת נגישות") },
        text = { Text("כדי שבן המשפחה יוכל לעזור בלחיצות על המסך, יש להפעיל את שירות הנגישות של האפליקציה.") })
    if (controlDisclosure) AlertDialog(onDismissRequest = { controlDisclosure = false },
        confirmButton = { TextButton(onClick = EnableControl(controller, controlDisclosureState)) { Text("אשר") } },
        dismissButton = { TextButton(onClick = { controlDisclosure = false }) { Text("ביטול") } },
        title = { Text("מה צפוי במהלך השליטה?") },
        text = { Text("בן המשפחה יוכל ללחוץ ולגלול במסך שלכם. אפשר להפסיק בכל עת.") })
    if (revokeDialog) AlertDialog(onDismissRequest = { revokeDialog = false },
        confirmButton = { TextButton(onClick = { controller.revoke(); revokeDialog = false; role = "" }) { Text("בטל חיבור") } },
        dismissButton = { TextButton(onClick = { revokeDialog = false }) { Text("ביטול") } },
        title = { Text("האם לבטל את המכשיר המורשה?") },
        text = { Text("המכשיר השני יותנתק מיד ויידרש קוד חדש כדי להתחבר שוב.") })

    // A viewer who is watching gets the remote view in place of the whole screen. The dialogs
    // above are composed before this return, so they still appear over it.
    if (!isOwner && state.viewing) {
        RemoteViewer(controller, state, beginVoice)
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Background) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(52.dp).clip(MaterialTheme.shapes.large).background(Teal), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Favorite, contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp))
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // The app name is Latin text, so it is laid out left-to-right even inside the
                    // right-to-left theme.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { Text("Family Remote", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                    Text("קרובים. גם מרחוק.", color = Muted, fontSize = 15.sp)
                }
                IconButton({ settings = !settings }) { Icon(Icons.Rounded.Settings, "הגדרות") }
            }
            val safe = if (state.connected) Color(0xFFE2F1E9) else Color(0xFFE8EDF4)
            Surface(shape = MaterialTheme.shapes.extraLarge, color = safe) {
                Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(if (state.connected) Color(0xFF059669) else Color(0xFFF59E0B)))
                        Text(if (state.connected) "מחובר בצורה מאובטחת" else "ממתין לחיבור", fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 12.dp))
                    }
                    Text(state.status, lineHeight = 30.sp, style = MaterialTheme.typography.bodyLarge)
                    state.error?.let { Text(it, color = Color(0xFFB91C1C), fontWeight = FontWeight.Black) }
                }
            }
            if (settings) Panel {
                Text("חיבור ראשוני בלבד", fontSize = 28.sp, fontWeight = FontWeight.Black)
                Text("את כתובת השרת מקבלים פעם אחת מבן המשפחה. לאחר ההתחברות בקוד, הטלפונים מכירים זה את זה.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(server, { server = it }, label = { Text("כתובת שרת מאובטחת (wss://...)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(name, { name = it }, label = { Text("שם המכשיר") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // setServer checks the address, stores both values and reconnects with them.
                Action("שמור ורענן חיבור", Icons.Rounded.Save) {
                    controller.setServer(server, name); settings = false
                }
            }
            if (state.pairs.isNotEmpty()) Panel { FamilyScreenPanelContent(controller, uiState, roleState, codeState)(this) }

            // While a second device is being added, the pairing screen is shown even if a pair
            // already exists.
            if (state.pair != null && !state.addingDevice) {
                Text(if (isOwner) "המשפחה כאן\nכדי לעזור לכם" else "כאן בשביל\nבן המשפחה", fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 43.sp)
                Panel { with(PanelContent(isOwner, uiState, enableAvailability, controller, fullScreenRequests)) { invoke() } }
                if (state.sharing) Panel { ControlPanel(controller, beginVoice, uiState, accessibilityDisclosureState, controlDisclosureState)(this) }
                else Panel {
                    if (isOwner) {
                        Action("בקש תמיכה כעת", Icons.Rounded.VolunteerActivism, state.connected) {
                            // A plain support request asks for viewing only. Control is requested
                            // separately, once sharing is running.
                            controller.requestedControl = false
                            if (RemoteAccessibilityService.instance == null) { shareAfterAccessibility = true; accessibilityDisclosure = true } else begin(true, voice)
                        }
                        // The label names the mode the button switches to, not the current one.
                        Action(if (voice) "בקש שיתוף מסך" else "בקש שיחה קולית", Icons.Rounded.Call) { voice = !voice }
                    } else {
                        Text("ממתינים לבקשת תמיכה מבן המשפחה.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                        // The helper asks to see the family member's screen; offline, the request waits for the network.
                        Action("בקשו לראות את המסך", Icons.Rounded.SupportAgent, !state.inCall && !state.waitingSupport) { begin(false, voice) }
                    }
                }
                Text("אפשר לאשר בקשה מתוך התראה גם כשמשתמשים באפליקציה אחרת. Android עשוי לבקש פתיחת נעילה ואישור שיתוף מסך. כיבוי הטלפון, עצירה בכוח וחיסכון בסוללה עלולים לעכב בקשות.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                TextButton({ revokeDialog = true }, Modifier.fillMaxWidth()) { Text("בטל חיבור מכשיר מורשה") }
            } else {
                Text("עזרה מהמשפחה,\nבכמה לחיצות", fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 43.sp)
                Text("מתחברים פעם אחת. בפעם הבאה בן המשפחה כבר יהיה מוכר.", color = Muted)
                if (role.isEmpty()) {
                    ChoiceCard("אני רוצה לקבל עזרה", "המסך שלי ישותף עם בן המשפחה", Icons.Rounded.VolunteerActivism) { role = "owner" }
                    ChoiceCard("אני רוצה לעזור", "אצפה במסך של בן המשפחה", Icons.Rounded.SupportAgent) { role = "viewer" }
                } else if (role == "owner") Panel { PairingCodeSection(controller, uiState, roleState)(this) } else Panel { ViewerPairing(controller, codeState, uiState, roleState)(this) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Lock, null, tint = Muted, modifier = Modifier.size(16.dp))
                Text(" רק המשפחה שאישרתם. תמיד בשליטתכם.", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Wraps a saveable Boolean so it can be used with the by delegate.
 */
@Composable private fun rememberSaveableState(): MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }

@Composable private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge, color = Color.White, tonalElevation = 0.dp) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp), content = content)
    }
}

/**
 * The minimum height of 66 dp keeps every action button a large touch target.
 */
@Composable internal fun Action(text: String, icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 66.dp), enabled = enabled, shape = MaterialTheme.shapes.large, contentPadding = PaddingValues(16.dp)) {
        Icon(icon, null, Modifier.size(25.dp)); Spacer(Modifier.width(12.dp)); Text(text, textAlign = TextAlign.Center)
    }
}

@Composable private fun ChoiceCard(title: String, detail: String, icon: ImageVector, click: () -> Unit) {
    Card(onClick = click, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = Teal, modifier = Modifier.size(40.dp))
            Column(Modifier.padding(start = 18.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, fontSize = 25.sp, fontWeight = FontWeight.Bold); Text(detail, color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Shows a code's remaining lifetime. The countdown restarts whenever deadline changes. Until the
 * first tick runs, it shows 300 seconds.
 */
@Composable internal fun PairingCode(code: String, deadline: Long) {
    var remaining by remember(deadline) { mutableStateOf(300L) }
    LaunchedEffect(deadline) {
        while (true) {
            // The deadline is measured on the elapsedRealtime clock, so wall-clock changes do not
            // shift it. Example: a deadline 125,400 ms ahead gives 125 s, shown as "2:05". Past
            // deadlines clamp to 0 instead of going negative.
            remaining = ((deadline - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)
            // Stops ticking once the code has expired, so the effect ends rather than looping
            // forever at zero.
            if (remaining == 0L) break
            delay(1000)
        }
    }
    // Forces left-to-right here so the grouped digits keep their order inside the right-to-left
    // theme.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Splits the code into groups of three, e.g. "123456" becomes "123 456". After expiry,
        // dashes replace the code so a stale code cannot be read off the screen.
        Text(if (remaining > 0L) code.chunked(3).joinToString(" ") else "— — —", Modifier.fillMaxWidth(), color = Teal, fontSize = 44.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp, textAlign = TextAlign.Center)
    }
    Text(if (remaining > 0L) "הקוד תקף לעוד ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')} דקות" else "תוקף הקוד פג. צרו קוד חדש.", style = MaterialTheme.typography.bodyMedium)
}
