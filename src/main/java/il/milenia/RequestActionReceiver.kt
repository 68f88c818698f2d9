package il.milenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class RequestActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "DECLINE_SUPPORT") return
        val pairId = intent.getStringExtra("pairId").orEmpty()
        SupportNotifications.cancelRequest(context, pairId)
        // "end" with the declined pair's id (not the selected one) tells the server, which lets
        // that helper stop waiting.
        (context.applicationContext as FamilyApp).remote.send("end", JSONObject().put("pairId", pairId))
    }
}
