package il.milenia

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps the app connected in the foreground while the user is available for support requests, so
 * a request reaches the phone with the app closed.
 */
class AvailabilityService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val remote = (application as FamilyApp).remote
        // The notification's action switches availability off, which also stops this service.
        if (intent?.action == "STOP") remote.setAvailability(false)
        // With availability off or no pair there is nothing to wait for.
        if (remote.store.get("availability", "true") != "true" || remote.store.pair() == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        SupportNotifications.channels(this)
        val stop = PendingIntent.getService(
            this, 3, Intent(this, AvailabilityService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, "family_support")
            .setSmallIcon(R.drawable.ic_family)
            .setContentTitle("זמינים לבקשות תמיכה מהמשפחה")
            .setContentText("בקשה תופיע כהתראה. המסך נפתח רק באישורך")
            .setContentIntent(SupportNotifications.open(this))
            .setOngoing(true)
            .addAction(0, "הפסקת הזמינות", stop)
            .build()
        // Android can refuse a foreground start from the background; the service then just stops.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(14, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else startForeground(14, notification)
        } catch (_: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }
        remote.connect()
        // Sticky, so Android starts it again after ending the process.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            val store = (context.applicationContext as FamilyApp).store
            if (store.get("availability", "true") != "true" || store.pair() == null) return
            context.startForegroundService(Intent(context, AvailabilityService::class.java))
        }
    }
}
