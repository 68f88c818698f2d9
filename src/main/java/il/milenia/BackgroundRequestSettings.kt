package il.milenia

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * The two Android settings a full-screen request needs while the app is in the background: drawing
 * over other apps, and running without battery optimization.
 */
object BackgroundRequestSettings {
    fun overlayAllowed(context: Context) = Settings.canDrawOverlays(context)

    fun batteryAllowed(context: Context) =
        context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)

    fun overlay(context: Context) = open(context, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    // The direct request is meant for apps that must wait for requests in the background.
    @SuppressLint("BatteryLife")
    fun battery(context: Context) = open(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

    // Both pages open on this app; NEW_TASK lets the start work from the application context.
    private fun open(context: Context, action: String) = context.startActivity(
        Intent(action, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
