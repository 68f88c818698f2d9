package il.milenia

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RendererCommon
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The owner shares its screen (and voice) on one peer connection and offers it; the helper answers, views, talks
 * and touches. Control messages go both ways as JSON text on the owner's data channel.
 */
class RtcEngine(val controller: RemoteController) {
    val main = Handler(Looper.getMainLooper())

    // Bumped by every reset, so callbacks of a replaced peer find a newer generation and do nothing.
    var peerGeneration = 0
        private set

    private val egl by lazy { EglBase.create() }
    private val factory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(controller.app).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }
    private var pc: PeerConnection? = null
    private var channel: DataChannel? = null

    // Set once a remote description is applied: a track added after that needs an offer from this side.
    private var negotiated = false
    private var videoSender: RtpSender? = null
    private var voiceSender: RtpSender? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var textures: SurfaceTextureHelper? = null
    private var screenSource: VideoSource? = null
    private var screen: VideoTrack? = null
    private var voiceSource: AudioSource? = null
    private var voice: AudioTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var remoteAudio: AudioTrack? = null
    private var renderer: SurfaceViewRenderer? = null
    private var touching = false
    private var width = 0
    private var height = 0
    private val stalledReports = Ref.IntRef()
    private val previousStats = Ref.ObjectRef<RTCStats?>()

    // A failed setRemoteDescription is shown; its success needs nothing more.
    private val remoteSet = object : SimpleSdpObserver() {
        override fun onSetFailure(error: String) = report(error)
    }

    // Runs on the decoder's thread and reports the remote frame size only when it changes.
    private val dimensions = VideoSink { frame ->
        if (frame.rotatedWidth != width || frame.rotatedHeight != height) {
            width = frame.rotatedWidth
            height = frame.rotatedHeight
            val size = RtcEngineDimensionSinkLambda(width, height)
            main.post { controller.update(size) }
        }
    }

    private val statsTask = object : Runnable {
        override fun run() {
            collectStats()
            main.postDelayed(this, 2_000)
        }
    }

    // The helper's finger on the video, as a fraction of the frame: the view has the frame's shape.
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touching = true; sendTouch("down", view, event) }
            MotionEvent.ACTION_MOVE -> if (touching) sendTouch("move", view, event)
            MotionEvent.ACTION_UP -> if (touching) { touching = false; sendTouch("up", view, event) }
            MotionEvent.ACTION_CANCEL -> touching = false
        }
        true
    }

    fun report(error: String) {
        main.post { controller.error("תקלה בחיבור הווידאו: $error") }
    }

    fun createPeer(ice: JSONArray, owner: Boolean) {
        resetPeer()
        val servers = List(ice.length()) { index ->
            val server = ice.getJSONObject(index)
            // urls is one address or a list of them.
            val urls = server.optJSONArray("urls")
            PeerConnection.IceServer.builder(if (urls == null) listOf(server.getString("urls")) else List(urls.length()) { urls.getString(it) })
                .setUsername(server.optString("username"))
                .setPassword(server.optString("credential"))
                .createIceServer()
        }
        val pc = factory.createPeerConnection(servers, PeerObserver(peerGeneration)) ?: return report("peer")
        this.pc = pc
        if (controller.state.value.voiceActive) setMicrophone(controller.state.value.microphone)
        if (!owner) {
            main.postDelayed(statsTask, 2_000)
            return
        }
        screen?.let { track ->
            val video = pc.addTransceiver(track, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY))
            // Preferences come from the receiving capabilities (WebRTC checks them there); H264 first for the phones' encoders.
            video.setCodecPreferences(factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs.sortedWith(H264FirstCodecComparator()))
            videoSender = video.sender
            applyBitrate()
        }
        // The channel is ordered by default, so a touch's moves arrive between its down and up.
        attach(pc.createDataChannel("control", DataChannel.Init()))
        offer()
    }

    fun signal(type: String, payload: JSONObject) {
        val pc = pc ?: return
        if (type == "ice") {
            pc.addIceCandidate(IceCandidate(payload.getString("sdpMid"), payload.getInt("sdpMLineIndex"), payload.getString("candidate")))
            return
        }
        negotiated = true
        val offer = type == "offer"
        pc.setRemoteDescription(remoteSet, SessionDescription(if (offer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER, payload.getString("sdp")))
        if (offer) pc.createAnswer(RtcEngineLocalDescriptionObserver(this, peerGeneration, pc), MediaConstraints())
    }

    private fun offer() {
        val pc = pc ?: return
        val generation = peerGeneration
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                main.post { if (generation == peerGeneration) pc.setLocalDescription(RtcEngineOfferSetObserver(this@RtcEngine, generation, description), description) }
            }
            override fun onCreateFailure(error: String) = report(error)
        }, MediaConstraints())
    }

    fun startCapture(data: Intent) {
        stopCapture()
        val textures = SurfaceTextureHelper.create("screen", egl.eglBaseContext)
        val source = factory.createVideoSource(true)
        // Android stopping the projection (from its own controls) ends the support. A stop asked by
        // stopCapture unregisters this first.
        val capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() { main.post { controller.stopSupport() } }
        })
        capturer.initialize(textures, controller.app, source.capturerObserver)
        this.textures = textures
        this.screenSource = source
        this.capturer = capturer
        mirror(capturer::startCapture)
        screen = factory.createVideoTrack("screen", source)
    }

    fun resizeCapture() {
        val capturer = capturer ?: return
        // From Android 14 a projection makes one virtual display only, so there the mirror keeps its first shape.
        mirror(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) capturer::changeCaptureFormat else { _, _, _ -> })
    }

    // The mirror is the whole screen at its own size; the source scales it to the quality's long edge (never up,
    // even sizes for the encoders) and frame rate.
    private fun mirror(format: (Int, Int, Int) -> Unit) {
        val quality = controller.state.value.videoQuality
        val size = screenSize(controller.app)
        format(size.widthPixels, size.heightPixels, quality.fps)
        val scale = minOf(1f, quality.longEdge.toFloat() / maxOf(size.widthPixels, size.heightPixels))
        screenSource?.adaptOutputFormat((size.widthPixels * scale).toInt() and 1.inv(), (size.heightPixels * scale).toInt() and 1.inv(), quality.fps)
    }

    private fun stopCapture() {
        capturer?.run { stopCapture(); dispose() }
        screen?.dispose()
        screenSource?.dispose()
        textures?.dispose()
        capturer = null; screen = null; screenSource = null; textures = null
    }

    private fun applyBitrate() {
        val quality = controller.state.value.videoQuality
        val sender = videoSender ?: return
        val parameters = sender.parameters
        parameters.encodings.forEach { it.maxBitrateBps = quality.maxBitrate; it.maxFramerate = quality.fps }
        sender.setParameters(parameters)
        pc?.setBitrate(null, quality.startBitrate, quality.maxBitrate)
    }

    // Helper -> owner.
    fun requestQuality(quality: VideoQuality) {
        send(message("quality").put("quality", quality.name))
        controller.update(RtcEngineRequestQualityLambda(quality))
    }

    // Owner: the helper's choice sets the capture and the bitrates, and goes back to the helper.
    private fun applyQuality(quality: VideoQuality) {
        controller.update(RtcEngineApplyQualityLambda(quality))
        resizeCapture()
        applyBitrate()
        publishControlState()
    }

    fun setMicrophone(enabled: Boolean) {
        val track = voice ?: factory.createAudioTrack("voice", factory.createAudioSource(MediaConstraints()).also { voiceSource = it }).also { voice = it }
        track.setEnabled(enabled)
        val pc = pc ?: return
        // The peer's first voice adds the track, which needs an offer once the peer is negotiated;
        // after stopVoice the sender only gets its track back.
        if (voiceSender == null) {
            voiceSender = pc.addTrack(track)
            if (negotiated) offer()
        } else voiceSender?.setTrack(track, false)
    }

    fun setListeningEnabled(enabled: Boolean) {
        remoteAudio?.setEnabled(enabled)
    }

    fun requestVoice() {
        audioMode(true)
        send(message("voice").put("active", true))
        send(message("voice_request"))
    }

    fun stopVoice(notifyPeer: Boolean) {
        if (notifyPeer) send(message("voice").put("active", false))
        // Without a track the sender stops and frees the microphone; it stays for the next voice.
        voiceSender?.setTrack(null, false)
        voice?.setEnabled(false)
        remoteAudio?.setEnabled(false)
        audioMode(false)
    }

    @Suppress("DEPRECATION")
    private fun audioMode(call: Boolean) {
        val audio = controller.app.getSystemService(AudioManager::class.java) ?: return
        audio.mode = if (call) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = call
    }

    // Owner: whether the helper may touch, and the quality in use.
    fun publishControlState() {
        val state = controller.state.value
        send(message("control").put("enabled", state.control).put("quality", state.videoQuality.name))
    }

    fun sendGlobal(action: String) {
        send(message("global").put("action", action))
    }

    private fun sendTouch(action: String, view: View, event: MotionEvent) {
        send(message("touch").put("action", action)
            .put("x", (event.x / view.width).coerceIn(0f, 1f).toDouble())
            .put("y", (event.y / view.height).coerceIn(0f, 1f).toDouble()))
    }

    // RemoteController.destroy: the viewer's layout changes under a finger (full screen on or off), so
    // a touch in progress sends nothing more; the owner drops it at the next down.
    fun cancelTouch() {
        touching = false
    }

    private fun message(type: String) = JSONObject().put("type", type)

    private fun send(message: JSONObject) {
        channel?.send(DataChannel.Buffer(ByteBuffer.wrap(message.toString().toByteArray()), false))
    }

    private fun attach(channel: DataChannel) {
        this.channel = channel
        val generation = peerGeneration
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                val open = channel.state() == DataChannel.State.OPEN
                main.post { if (open && generation == peerGeneration) opened() }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                val text = Charsets.UTF_8.decode(buffer.data).toString()
                main.post { if (generation == peerGeneration) receive(JSONObject(text)) }
            }
        })
        // The helper may get the channel already open.
        if (channel.state() == DataChannel.State.OPEN) opened()
    }

    // Once the channel opens, each side tells the other what it set before.
    private fun opened() {
        val state = controller.state.value
        if (state.sharing) publishControlState()
        if (state.voiceActive) requestVoice()
    }

    private fun receive(message: JSONObject) {
        // Touches and back/home reach the accessibility service only while the owner allows control.
        val service = RemoteAccessibilityService.instance.takeIf { controller.state.value.control }
        when (message.optString("type")) {
            "control" -> controller.update(RtcEngineReceiveControlLambda(message))
            "voice" -> controller.update(RtcEngineReceiveVoiceLambda(message))
            "voice_request" -> controller.receiveVoiceRequest()
            "quality" -> applyQuality(VideoQuality.from(message.optString("quality")))
            "touch" -> service?.touch(message.optString("action"), message.optDouble("x"), message.optDouble("y"))
            "global" -> service?.global(message.optString("action"))
        }
    }

    private fun collectStats() {
        val pc = pc ?: return
        val generation = peerGeneration
        pc.getStats { report ->
            val all = report.statsMap
            val video = all.values.firstOrNull { it.type == "inbound-rtp" && it.members["kind"] == "video" } ?: return@getStats
            val pair = all.values.firstOrNull { it.type == "candidate-pair" && it.members["nominated"] == true }
            val local = all[pair?.members?.get("localCandidateId") as? String ?: ""]
            val codec = all[video.members["codecId"] as? String ?: ""]?.members?.get("mimeType")?.toString().orEmpty()
            main.post(RtcEngineStatsRunnable(
                generation, this, number(video, "frameWidth"), number(video, "frameHeight"), number(video, "framesPerSecond"),
                number(video, "packetsLost"), number(pair, "currentRoundTripTime") * 1000, number(video, "framesDecoded"),
                video, video.members["trackIdentifier"].toString(), local?.members?.get("candidateType")?.toString().orEmpty(),
                stalledReports, previousStats, codec.substringAfter('/')
            ))
        }
    }

    fun createVideoView(context: Context): View {
        val renderer = SurfaceViewRenderer(context)
        renderer.init(egl.eglBaseContext, null)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setOnTouchListener(touchListener)
        remoteVideo?.addSink(renderer)
        this.renderer = renderer
        // Wrapped, the renderer takes the frame's shape, centered, instead of cropping it to the whole area.
        return FrameLayout(context).apply {
            addView(renderer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    fun releaseVideoView() {
        renderer?.let { remoteVideo?.removeSink(it); it.release() }
        renderer = null
    }

    fun resetPeer() {
        peerGeneration++
        main.removeCallbacks(statsTask)
        remoteVideo?.let { track -> track.removeSink(dimensions); renderer?.let(track::removeSink) }
        channel?.unregisterObserver()
        channel?.dispose()
        pc?.dispose()
        pc = null; channel = null; videoSender = null; voiceSender = null; remoteVideo = null; remoteAudio = null
        negotiated = false; touching = false; width = 0; height = 0; stalledReports.element = 0; previousStats.element = null
        controller.update(RtcEngineResetPeerLambda)
    }

    fun stop() {
        resetPeer()
        stopCapture()
        voice?.let { it.dispose(); voiceSource?.dispose(); audioMode(false) }
        voice = null; voiceSource = null
    }

    private inner class PeerObserver(private val generation: Int) : PeerConnection.Observer {
        // WebRTC calls on its threads: each callback goes to main, dropped once the peer is replaced.
        private fun later(action: () -> Unit) {
            main.post { if (generation == peerGeneration) action() }
        }

        override fun onIceCandidate(candidate: IceCandidate) = later {
            controller.signal("ice", JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp))
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = later {
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> controller.update(RtcEngineIceConnectedLambda)
                PeerConnection.IceConnectionState.CHECKING -> controller.update(RtcEngineIceCheckingLambda)
                PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED -> controller.update(RtcEngineIceDisconnectedLambda)
                else -> Unit
            }
        }

        override fun onDataChannel(channel: DataChannel) = later { attach(channel) }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            later {
                if (track is VideoTrack) {
                    remoteVideo = track
                    track.addSink(dimensions)
                    renderer?.let(track::addSink)
                }
                if (track is AudioTrack) {
                    remoteAudio = track
                    track.setEnabled(controller.state.value.listening)
                }
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onRenegotiationNeeded() = Unit
    }
}
