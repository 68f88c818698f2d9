package il.milenia

import android.app.Application
import androidx.work.Configuration

// As a Configuration.Provider the app starts WorkManager itself on first use, also where no
// startup provider runs before onCreate (as under Robolectric).
class FamilyApp : Application(), Configuration.Provider {
    lateinit var store: SecureStore
    lateinit var remote: RemoteController

    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The store comes first, because RemoteController reads it in its constructor.
        store = SecureStore(this)
        remote = RemoteController(this)
        SupportNotifications.channels(this)
        // A periodic background check, plus one right away for requests that came while the app
        // was not running.
        ResumeWorker.schedule(this)
        ResumeWorker.checkSoon(this)
        // Connecting at start lets a request, or a decline from its notification, reach the server
        // even when the process was started in the background; with no server set this does nothing.
        remote.connect()
    }
}
