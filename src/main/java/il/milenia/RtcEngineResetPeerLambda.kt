/*
 * A singleton state update that marks the peer disconnected and clears the remote-control and
 * frame-stall flags.
 */
package il.milenia

internal object RtcEngineResetPeerLambda : (UiState) -> UiState {
    override fun invoke(it: UiState) = it.copy(peerConnected = false, remoteControlAllowed = false, frameStalled = false)
}
