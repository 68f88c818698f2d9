package il.milenia

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// Every callback does nothing, so an observer overrides only the ones it needs.
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String) = Unit
    override fun onSetFailure(error: String) = Unit
}
