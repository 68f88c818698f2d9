package il.milenia

import android.os.Build
import android.os.SystemClock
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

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
    val state by controller.state.collectAsStateWithLifecycle()
    // Settings start open only when no server has been stored yet.
    var settings by remember { mutableStateOf(controller.store.get("server").isBlank()) }
    var server by remember { mutableStateOf(controller.store.get("server")) }
    var name by remember { mutableStateOf(controller.store.get("name", "הטלפון שלי")) }
    var role by remember { mutableStateOf("") }; var code by remember { mutableStateOf("") }
    // Unlike the other state here, the voice choice survives configuration changes.
    var voice by rememberSaveableState()
    var accessibilityDisclosure by remember { mutableStateOf(false) }
    var shareAfterAccessibility by remember { mutableStateOf(false) }
    var revokeDialog by remember { mutableStateOf(false) }
    var fullScreenRequests by remember { mutableStateOf(controller.store.get("fullscreenRequests") == "true") }
    var controlDisclosure by remember { mutableStateOf(false) }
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
                controller.setRequestedControl(true)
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
            confirmButton = { TextButton(onClick = {
                controller.acceptVoice()
                if (RuntimePermissions.missing(controller.context).isEmpty()) beginVoice()
                else RuntimePermissions.request(controller.context, PermissionGroup.Microphone)
            }) { Text("קבל") } },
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
        confirmButton = { TextButton(onClick = { accessibilityDisclosure = false; controller.openAccessibilitySettings() }) { Text("פתח הגדרות") } },
        dismissButton = { TextButton(onClick = {
            accessibilityDisclosure = false
            if (shareAfterAccessibility) {
                // Continuing without accessibility downgrades the request to view-only before
                // sharing starts.
                shareAfterAccessibility = false
                controller.setRequestedControl(false)
                begin(true, voice)
            }
        }) { Text(if (shareAfterAccessibility) "המשך בלי שליטה" else "לא עכשיו") } },
        title = { Text("הרשאת נגישות") },
        text = { Text("כדי שבן המשפחה יוכל לעזור בלחיצות על המסך, יש להפעיל את שירות הנגישות של האפליקציה.") })
    if (controlDisclosure) AlertDialog(onDismissRequest = { controlDisclosure = false },
        confirmButton = { TextButton(onClick = { controlDisclosure = false; controller.setRequestedControl(true) }) { Text("אשר") } },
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
                // The service is restarted only after both values are stored, so it picks up the
                // new server and name.
                Action("שמור ורענן חיבור", Icons.Rounded.Save) {
                    controller.store.put("server", server); controller.store.put("name", name)
                    controller.restartService(); settings = false
                }
            }
            if (state.pairs.isNotEmpty()) Panel {
                Text("המכשירים המחוברים", fontSize = 28.sp, fontWeight = FontWeight.Black)
                state.pairs.forEach { device ->
                    val active = device.id == state.pair?.optString("id")
                    Text(device.name + if (active) " • נוכחי" else "", fontWeight = FontWeight.Bold)
                }
                // Adding a device is offered only while fewer than two are connected.
                if (state.pairs.size < 2) {
                    // The request button stays disabled while a request is pending, so it cannot
                    // be sent twice.
                    Action(if (state.addingDevice) "ממתין לאישור..." else "בקש לחבר מכשיר נוסף", Icons.Rounded.AddCircle, !state.addingDevice) { controller.requestGuardedSecondDevice() }
                    if (state.addingDevice) Action("בטל בקשה", Icons.Rounded.Close) { controller.cancelGuardedSecondDevice() }
                }
            }

            // While a second device is being added, the pairing screen is shown even if a pair
            // already exists.
            if (state.pair != null && !state.addingDevice) {
                Text(if (isOwner) "המשפחה כאן\nכדי לעזור לכם" else "כאן בשביל\nבן המשפחה", fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 43.sp)
                Panel {
                    if (isOwner) {
                        Text("כשתבקשו תמיכה, בן המשפחה יקבל התראה ויוכל לראות את המסך שלכם.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                        // Full-screen support requests are offered only on Android 14 (API 34) and
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // The row and the checkbox both toggle the same setting. It is stored
                            // as "true" or "false", matching the comparison used when it is read
                            // back.
                            Row(Modifier.fillMaxWidth().clickable{fullScreenRequests=!fullScreenRequests;controller.store.put("fullscreenRequests",fullScreenRequests.toString())},verticalAlignment=Alignment.CenterVertically){Checkbox(fullScreenRequests,{fullScreenRequests=it;controller.store.put("fullscreenRequests",it.toString())});Text("הצג בקשות תמיכה על כל המסך", style=MaterialTheme.typography.bodyMedium)}
                        }
                    } else {
                        Text("כשבן המשפחה יבקש תמיכה, תופיע כאן בקשה לצפייה במסך שלו.", color = Muted, style = MaterialTheme.typography.bodyMedium)
                    }
                    Action("הישאר זמין לבקשות", Icons.Rounded.Notifications) { enableAvailability() }
                }
                if (state.sharing) Panel {
                    Action("הפסק תמיכה", Icons.Rounded.StopCircle) { controller.stopSharing() }
                    Action("התחבר לשיחה קולית", Icons.Rounded.Call) { beginVoice() }
                    Action("אפשר שליטה מרחוק", Icons.Rounded.TouchApp) {
                        // Remote control needs the accessibility service. Without it, the user
                        // sees the accessibility explanation instead of the control confirmation.
                        if (state.accessibilityEnabled) controlDisclosure = true else accessibilityDisclosure = true
                    }
                } else Panel {
                    if (isOwner) {
                        Action("בקש תמיכה כעת", Icons.Rounded.VolunteerActivism, state.connected) {
                            // A plain support request asks for viewing only. Control is requested
                            // separately, once sharing is running.
                            controller.setRequestedControl(false)
                            if (RemoteAccessibilityService.instance == null) { shareAfterAccessibility = true; accessibilityDisclosure = true } else begin(true, voice)
                        }
                        // The label names the mode the button switches to, not the current one.
                        Action(if (voice) "בקש שיתוף מסך" else "בקש שיחה קולית", Icons.Rounded.Call) { voice = !voice }
                    } else {
                        Text("ממתינים לבקשת תמיכה מבן המשפחה.", color = Muted, style = MaterialTheme.typography.bodyMedium)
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
                } else if (role == "owner") Panel { OwnerPairing(controller, state, role) } else Panel { ViewerPairing(controller, code, state, role) }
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
@Composable internal fun Action(text: String, icon: androidx.compose.ui.graphics.vector.ImageVector, enabled: Boolean = true, click: () -> Unit) {
    Button(click, Modifier.fillMaxWidth().heightIn(min = 66.dp), enabled = enabled, shape = MaterialTheme.shapes.large, contentPadding = PaddingValues(16.dp)) {
        Icon(icon, null, Modifier.size(25.dp)); Spacer(Modifier.width(12.dp)); Text(text, textAlign = TextAlign.Center)
    }
}

@Composable private fun ChoiceCard(title: String, detail: String, icon: androidx.compose.ui.graphics.vector.ImageVector, click: () -> Unit) {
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
