/*
 * Keeps family support sessions, meaning screen sharing and voice, running as a foreground
 * service, and passes the actual work to the app's shared remote controller. onStartCommand reads
 * the intent's action and extras, decides whether to go foreground and with which service types,
 * then starts sharing, voice or a support request on the controller. The controller's state and
 * its serviceActive flag are shared with the rest of the app. onDestroy clears the flag and ends
 * any live session unless a voice-only stop asked to keep it.
 */
package il.milenia

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class SupportService : Service() {
    /**
     * Set when STOP_VOICE leaves nothing being shared, so that onDestroy skips stopSupport;
     * cleared again once startForeground succeeds.
     */
    private var preserveSessionOnDestroy = false

    private val controller get() = (application as FamilyApp).remote

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") { controller.stopSupport(); stopSelf(); return START_NOT_STICKY }
        // A null intent means the system restarted the service with no request, so there is
        // nothing to resume.
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        if (intent.action == "STOP_VOICE") {
            controller.endVoice(false, false)
            if (!controller.state.value.sharing) { preserveSessionOnDestroy = true; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
        }
        val projection = intent.getParcelableExtra<Intent>("projection")
        val microphone = intent.action == "START_VOICE" ||
            intent.getBooleanExtra("microphone", false)
        // Sharing that is already running counts as well, so START_VOICE during sharing keeps the
        // media projection type and title.
        val mediaProjection = projection != null || controller.state.value.sharing
        // Goes on only with a stored pairing and at least one of screen or microphone.
        if (controller.store.pair() == null || !(mediaProjection || microphone)) { stopSelf(); return START_NOT_STICKY }
        SupportNotifications.channels(this)
        val stop = PendingIntent.getService(this, 2,
            Intent(this, SupportService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, "family_support")
            .setSmallIcon(R.drawable.ic_family)
            .setContentTitle(if (mediaProjection) "שיתוף המסך המשפחתי פעיל" else "שיחה משפחתית פעילה")
            .setContentText(if (microphone) "המיקרופון פעיל לשיחה. אפשר לעצור בכל עת" else "ללא שיחה קולית. אפשר לעצור תמיכה בכל עת")
            .setContentIntent(SupportNotifications.open(this))
            .setOngoing(true).addAction(0, "עצירת התמיכה", stop).build()
        // Foreground service types are only declared on the API levels that support them
        val type = (if (mediaProjection && Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0) or
            (if (microphone && Build.VERSION.SDK_INT >= 30)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        // With sharing and microphone on API 30 both type bits are set; on API 29 only the
        // projection bit is set.
        try { if (Build.VERSION.SDK_INT >= 29) {
            startForeground(11, notification, type)
        } else startForeground(11, notification)
            controller.serviceActive = true; preserveSessionOnDestroy = false
            // STOP_VOICE during sharing reaches here only to refresh the notification without the
            // microphone.
            if (projection != null) controller.startSharing(projection, microphone, intent.getBooleanExtra("control", false))
            else if (intent.action == "START_VOICE") controller.startVoice()
            else if (intent.action == "STOP_VOICE") Unit
            else { if (microphone) controller.startVoice(); controller.requestSupport() }
        } catch (_: Exception) { controller.stopSupport(); controller.error("Android לא אישר התחלת תמיכה. פתחו את האפליקציה ואשרו הרשאות מחדש"); stopSelf() }
        return START_NOT_STICKY
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Lets the capture follow rotation or screen-size changes.
        super.onConfigurationChanged(newConfig); controller.rtc.resizeCapture() }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        controller.serviceActive = false
        val active = controller.state.value
        // Ends the session if sharing, microphone or a call is still live.
        if (!preserveSessionOnDestroy && (active.sharing || active.microphoneAvailable || active.inCall)) controller.stopSupport()
        super.onDestroy()
    }
}
