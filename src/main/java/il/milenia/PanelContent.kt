/*
 * Draws the panel for a paired device inside a caller's Column: a header with the device's name
 * and online status, an availability switch, buttons for notification and battery settings, and,
 * for an owner only, a full-screen request switch with further settings buttons. Every shown value
 * is read from State objects during composition, so changes to UiState or to fullScreenRequests
 * recompose the panel. Clicks and switch changes go to callable objects built around the
 * RemoteController, and the panel holds no state beyond what it is given.
 */
package il.milenia

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat

/**
 * owner decides whether the full-screen section is drawn at all. fullScreenRequests both drives
 * that section's switch and is handed to the switch's change handler.
 */
internal class PanelContent(
    private val owner: Boolean,
    private val state: State<UiState>,
    private val enableAvailability: () -> Unit,
    private val remote: RemoteController,
    private val fullScreenRequests: MutableState<Boolean>
) {
    /**
     * This is a ColumnScope extension, so it must be called inside a Column. The children stack
     * vertically there, and the caller supplies the surrounding layout and spacing.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.Devices,
                null,
                Modifier.size(36.dp),
                tint = Teal,
            )
            Column(
                Modifier.padding(start = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Needs state.value.pair to be non-null, because the !! throws a
                // NullPointerException otherwise. This panel therefore fits only a state that
                // already holds a pair.
                Text(
                    state.value.pair!!.optString("name"),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Picks one of two status lines by peerOnline. Reading state.value here makes the
                // line follow that flag on recomposition.
                Text(
                    if (state.value.peerOnline) "מחובר/ת עכשיו" else "מכשיר מוכר • לא זמין כרגע",
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Text(
            "הצימוד שמור גם אחרי כיבוי הטלפון. אין צורך בקוד נוסף.",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the row's spare width, which pushes the switch to the end
            // edge.
            Text(
                "זמינות לבקשות גם מחוץ לאפליקציה",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The switch only shows UiState.availability. A tap passes the new value to the
            // handler, and the thumb moves only once UiState itself changes.
            Switch(
                state.value.availability,
                AvailabilityToggle(enableAvailability, remote),
            )
        }
        Text(
            "כשהזמינות מופעלת מוצגת התראה קבועה ונצרכת סוללה לצורך המתנה לבקשות. המסך והמיקרופון נפתחים רק באישור שלכם.",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Both labels query the system directly rather than observed state. They refresh only when
        // something else recomposes the panel.
        TextButton(onClick = OpenNotificationSettings(remote)) { Text(notificationSettingsLabel(remote)) }
        TextButton(onClick = OpenBatterySettings(remote)) { Text(batterySettingsLabel(remote)) }
        if (owner) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "מסך בקשה מלא ללא צליל",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Checked state comes from fullScreenRequests, so the switch and the section below
                // it stay in step with that one value.
                Switch(
                    fullScreenRequests.value,
                    FullScreenRequestChanged(remote, fullScreenRequests),
                )
            }
            // The guidance text and permission buttons exist only while the full-screen switch is
            // on, and leave composition as soon as it turns off.
            if (fullScreenRequests.value) {
                Text(
                    "כדי לקבל מסך בקשה גם מעל אפליקציות אחרות וכשהמסך כבוי, אשרו את ההגדרות הבאות. הבקשה שקטה ואינה פותחת גישה לטלפון. פתיחת נעילה ואישור שיתוף עדיין נדרשים.",
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Each button's content is a callable built from the RemoteController and invoked
                // with the button's RowScope.
                TextButton(onClick = OpenOverlaySettings(remote)) { OverlayStatusText(remote)(this) }
                TextButton(onClick = OpenBatteryRequest(remote)) { BatteryStatusText(remote)(this) }
                Text(
                    "זמינות קבועה לבקשות צורכת סוללה. אפשר להפסיק אותה בכל עת במתג הזמינות או בהתראה הקבועה.",
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This extra button is composed only on API level 34 and higher.
                if (Build.VERSION.SDK_INT >= 34) {
                    TextButton(
                        onClick = OpenFullScreenSettings(remote)
                    ) {
                        Text("מתן אופי חשוב לבקשת חירום")
                    }
                }
            }
        }
    }
}

/**
 * Label of the notification settings button; it names what is missing while notifications are off.
 */
private fun notificationSettingsLabel(remote: RemoteController) =
    if (NotificationManagerCompat.from(remote.app).areNotificationsEnabled()) "הגדרות התראות" else "הפעלת התראות לבקשות"

/**
 * Label of the battery settings button, read again on every recomposition like BatteryStatusText.
 */
private fun batterySettingsLabel(remote: RemoteController) =
    if (BackgroundRequestSettings.batteryAllowed(remote.app)) "הגדרות סוללה" else "ביטול הגבלת סוללה"
