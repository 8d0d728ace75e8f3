package com.lanbefen.tabdisplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import java.nio.ByteBuffer
import kotlin.math.roundToInt

// Mirrors this tablet's screen to the Mac: a MediaProjection feeds a virtual display that renders into
// an H.264 encoder's input surface, and the encoded output is sent to the Mac over Link.
//
// A watchdog (every 300 ms) rebuilds the encoder on the same projection (no new consent prompt) when the
// output-drainer thread has died or a requested keyframe is overdue; otherwise, once the link has been
// free of congestion for 4 s, it raises the bitrate step by step. Dropped frames lower the bitrate. A
// display listener rebuilds the encoder when the screen size changes (rotation). The share ends when the
// projection stops or the encoder cannot be rebuilt.
//
// A wake lock keeps the screen on while sharing, and the foreground notification makes the capture visible.
class ScreenShareService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    @Volatile private var codec: MediaCodec? = null
    private var drainer: Thread? = null
    private var surface: Surface? = null
    // Shared with the output-drainer thread. width/height are the current encoder size, sent to the Mac
    // together with the codec config.
    @Volatile private var width = 0
    @Volatile private var height = 0
    @Volatile private var csd: ByteArray? = null
    @Volatile private var needKey = false
    @Volatile private var needKeySince = 0L
    @Volatile private var lastSync = 0L
    @Volatile private var bitrate = 30_000_000
    @Volatile private var lastCongestion = 0L
    private var lastRestart = 0L
    private var lastRaise = 0L
    private var dpi = 320
    private var wake: PowerManager.WakeLock? = null
    private var started = false
    private var stopped = false

    // Recovery watchdog + rotation listener (see class header). Both run on the main thread.
    private val watchdog = object : Runnable {
        override fun run() {
            if (stopped) return
            val now = SystemClock.uptimeMillis()
            val c = codec
            // Only counts as dead while an encoder is installed; during teardown codec is null and
            // this stays false.
            val dead = c != null && drainer?.isAlive == false   // drainer exited while an encoder is still installed
            // A keyframe has been owed for over 500 ms while the link is up and draining. The 1.5
            // s gap since the last rebuild limits rebuilds to at most one per 1.5 s.
            val stalled = needKey && Link.connected && Link.backlog() < 60000 &&
                (now - needKeySince > 500) && (now - lastRestart > 1500)
            if (dead || stalled) {
                val sz = targetSize()
                // end() is asynchronous, so the early return is what keeps this loop from being
                // re-posted after a failed rebuild.
                if (!startEncoder(sz.first, sz.second)) { end(); return }   // same-projection rebuild failed
            } else if (now - lastCongestion > 4000 && now - lastRaise > 4000) {
                // Healthy for a while → creep the bitrate back up.
                val cap = if (Link.usb) 80_000_000 else 45_000_000
                if (bitrate < cap) {
                    lastRaise = now
                    // Each step adds 15%, e.g. 30 Mbps → 34.5 → 39.67 → 45 (capped off USB).
                    bitrate = minOf(cap, (bitrate * 1.15).toInt())
                    applyBitrate()
                }
            }
            // Re-posted only at the end, so one run happens at a time; cleanup() removes the
            // pending run.
            main.postDelayed(this, 300)
        }
    }
    private val rotation = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            if (displayId != Display.DEFAULT_DISPLAY || stopped || codec == null) return
            // Also refreshes dpi, which the rebuild reuses for the virtual display.
            val sz = targetSize()   // re-fit the capped longest side (no-op if unchanged)
            if (sz.first != width || sz.second != height) {
                if (!startEncoder(sz.first, sz.second)) end()
            }
        }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val n = notification()
            // The service is put in the foreground before the projection is obtained in begin(). A
            // failure here also clears the companion starting flag.
            startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } catch (e: Exception) { starting = false; stopSelf(); return START_NOT_STICKY }
        // A repeated start command only refreshes the foreground notification.
        if (started) return START_NOT_STICKY   // already sharing — don't redo the one-time startup
        started = true
        val code = intent?.getIntExtra("code", 0) ?: 0
        val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent?.getParcelableExtra("data", Intent::class.java)
        else @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>("data")
        // A missing "data" extra is treated as a failed start and ends the service.
        val ok = data != null && begin(code, data)
        // Cleared whether begin() succeeded or not.
        starting = false
        if (!ok) end()
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("share", "Showing tablet on Mac", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "share")
            .setContentTitle("Screen 8")
            .setContentText("Showing this tablet on your Mac")
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun begin(code: Int, data: Intent): Boolean {
        val mp = try {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, data)
        } catch (e: Exception) { null } ?: return false
        projection = mp
        // End the whole share when the projection stops (vs. an encoder stall, which only rebuilds the
        // encoder).
        mp.registerCallback(object : MediaProjection.Callback() {
            // end() can run more than once (also from the watchdog or stopNow). cleanup() ignores
            // every call after the first.
            override fun onStop() { end() }
        }, main)

        // Start at 60 Mbps over USB, 30 Mbps otherwise; the watchdog and the congestion handling in
        // output() adjust it from there.
        bitrate = if (Link.usb) 60_000_000 else 30_000_000
        val sz = targetSize()
        if (!startEncoder(sz.first, sz.second)) return false
        // Registered only after an encoder exists, so the listener never sees codec == null during
        // startup.
        getSystemService(DisplayManager::class.java).registerDisplayListener(rotation, main)
        try {
            val pm = getSystemService(PowerManager::class.java)
            val lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tabdisplay:share")
            lock.acquire(4 * 60 * 60 * 1000L)   // released automatically after 4 h at the latest
            wake = lock
        } catch (e: Exception) {}
        // Published only after a successful start, so stopNow() before this point does nothing.
        instance = this
        Link.send(Link.TAB_STATE, byteArrayOf(1))   // the share is running
        Link.listener?.onShare(true)
        main.postDelayed(watchdog, 300)
        return true
    }

    // The mirror canvas follows the device: aspect preserved (rotation just swaps w/h); the longest side
    // is capped at Link.maxLong (clamped to 1280–3840) and never upscaled; both sides are rounded to
    // multiples of 8.
    private fun targetSize(): Pair<Int, Int> {
        val dm = DisplayMetrics()
        getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(dm)
        dpi = dm.densityDpi
        val longS = maxOf(dm.widthPixels, dm.heightPixels)
        val cap = Link.maxLong.coerceIn(1280, 3840)
        // e.g. 2560×1600 with cap 1920: scale 0.75 → 1920×1200. With cap ≥ 2560 the scale is 1 and
        // the size is native.
        val scale = minOf(1f, cap.toFloat() / longS)   // never upscale past the native pixel count
        return round8(dm.widthPixels * scale) to round8(dm.heightPixels * scale)
    }

    /**
     * Never below 16, e.g. 1199.6 → 150 × 8 = 1200.
     */
    private fun round8(v: Float): Int = maxOf(16, (v / 8f).roundToInt() * 8)

    // Builds one H.264 encoder with an input surface at (w, h). tuned adds KEY_MAX_FPS_TO_ENCODER and
    // realtime priority; tuned=false leaves them out for encoders that reject them.
    private fun makeCodec(w: Int, h: Int, tuned: Boolean): Pair<MediaCodec, Surface>? {
        var c: MediaCodec? = null
        return try {
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, 60)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10)   // keyframe every 10 s
                setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L)  // a static screen still emits ~10 fps
                if (tuned) { setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, 60f); setInteger(MediaFormat.KEY_PRIORITY, 0) }
            }
            c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)   // before configure(): the catch needs it for release()
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val s = c.createInputSurface()
            c.start()
            c to s
        } catch (e: Exception) {
            try { c?.release() } catch (_: Exception) {}
            null
        }
    }

    // Builds the encoder for the target size: tuned first, then untuned, then untuned with the longest
    // side reduced to 1920. Reuses the existing virtual display if there is one.
    private fun startEncoder(targetW: Int, targetH: Int): Boolean {
        // Retires the old encoder and its drainer first, and detaches the display from the old
        // surface, before the replacement is built.
        stopEncoder()
        var w = targetW
        var h = targetH
        val built = makeCodec(w, h, tuned = true)
            ?: makeCodec(w, h, tuned = false)
            ?: run {
                // e.g. 3840×2400 → k = 0.5 → 1920×1200. The returns inside run leave startEncoder
                // itself, since run is inline.
                if (maxOf(w, h) <= 1920) return false   // nothing smaller to fall back to — stop
                val k = 1920f / maxOf(w, h)
                w = round8(w * k)
                h = round8(h * k)
                makeCodec(w, h, tuned = false) ?: return false
            }
        val (c, s) = built
        try {
            val vd = display
            if (vd == null) {
                val mp = projection ?: throw IllegalStateException("no display")
                display = mp.createVirtualDisplay("TabDisplay", w, h, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, s, null, null)
                    ?: throw IllegalStateException("no display")
            } else {
                // Resized before the new surface is attached, so the display never renders at the
                // old size into the new surface.
                vd.resize(w, h, dpi)   // projection stays alive across the rebuild
                vd.setSurface(s)
            }
        } catch (e: Exception) {
            // codec is already null from stopEncoder, so a failed rebuild leaves no encoder
            // installed; callers then end().
            try { c.stop() } catch (_: Exception) {}
            try { c.release() } catch (_: Exception) {}
            try { s.release() } catch (_: Exception) {}
            return false
        }
        val now = SystemClock.uptimeMillis()
        // Size and csd are reset before codec is published, so the new drainer's sendConfig
        // carries the new size and no stale config.
        width = w; height = h
        surface = s; csd = null; needKey = false; needKeySince = now; lastRestart = now
        codec = c
        // Each drainer is bound to its own encoder c and stops once codec no longer refers to it.
        drainer = Thread({ drain(c) }, "share-out").apply { priority = Thread.MAX_PRIORITY; start() }
        return true
    }

    private fun stopEncoder() {
        val c = codec ?: return
        // Cleared before join, so the drain loop exits within about one 20 ms dequeue timeout. The
        // join is bounded at 300 ms either way.
        codec = null                                      // drainer checks === c and bails
        try { drainer?.join(300) } catch (e: InterruptedException) {}
        drainer = null
        try { display?.setSurface(null) } catch (e: Exception) {}   // detach the display from the encoder surface first
        try { c.stop() } catch (e: Exception) {}
        try { c.release() } catch (e: Exception) {}
        try { surface?.release() } catch (e: Exception) {}
        surface = null
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (codec === c) {   // bail once the watchdog retires this encoder, even with no further output
            try {
                // The 20 ms timeout bounds how long a retired drainer can keep running with no
                // output.
                val o = c.dequeueOutputBuffer(info, 20_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = c.outputFormat
                    // For H.264, csd-0 and csd-1 hold the parameter sets; they are concatenated
                    // into one config blob.
                    val a = f.getByteBuffer("csd-0"); val b = f.getByteBuffer("csd-1")
                    if (a != null && b != null) {
                        val out = ByteArray(a.remaining() + b.remaining())
                        // duplicate() reads the bytes without moving the positions of the format's
                        // own buffers.
                        val na = a.remaining(); a.duplicate().get(out, 0, na); b.duplicate().get(out, na, b.remaining())
                        csd = out; sendConfig()
                    }
                } else if (o >= 0) {
                    // Copy the encoded bytes out before releaseOutputBuffer() hands the buffer back to the codec.
                    val out = c.getOutputBuffer(o)?.let { buf ->
                        if (info.size > 0) ByteArray(info.size).also { arr ->
                            buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(arr)
                        } else null
                    }
                    val f = info.flags
                    // Released before output(), so a slow send never holds the codec's buffer.
                    c.releaseOutputBuffer(o, false)
                    if (out != null) output(out, f)
                }
            } catch (e: Exception) { break }
        }
    }

    private fun output(bytes: ByteArray, flags: Int) {
        if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) { csd = bytes; sendConfig(); return }
        val key = flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        // While a keyframe is owed, every non-key frame is dropped. askSync() limits the repeat
        // requests to one per 300 ms.
        if (needKey && !key) { if (Link.backlog() < 60000) askSync(); return }   // ask for a keyframe again once the queue has room
        if (Link.sendVideo(bytes, key)) {
            // Only a delivered keyframe clears the pending request.
            if (key) needKey = false
        } else {
            // Dropped by the link: wait for a keyframe and lower the bitrate by 20%, to no less than 8 Mbps.
            markNeedKey()
            lastCongestion = SystemClock.uptimeMillis()
            // e.g. 30 → 24 → 19.2 Mbps per drop, floored at 8 Mbps.
            val down = maxOf(8_000_000, (bitrate * 0.8).toInt())
            if (down != bitrate) { bitrate = down; applyBitrate() }
        }
    }

    // config [width][height][csd]
    private fun sendConfig() {
        val c = csd ?: return
        // ByteBuffer writes the ints big-endian, 4 bytes each.
        Link.send(Link.TAB_CONFIG, ByteBuffer.allocate(8 + c.size).putInt(width).putInt(height).put(c).array())
    }

    private fun markNeedKey() {
        // Keeps the earliest needKeySince, so repeated drops don't push back the watchdog's 500 ms
        // stall timer.
        if (!needKey) {
            needKeySince = SystemClock.uptimeMillis()
            needKey = true
        }
    }

    // Repair requested by the Mac: re-send the codec config, hold back non-key frames until a keyframe
    // goes out, and ask the encoder for a sync frame.
    fun requestKey() {
        // Unlike markNeedKey, this restarts the stall timer on every request.
        needKeySince = SystemClock.uptimeMillis(); needKey = true
        sendConfig()
        askSync()
    }

    // Asks the encoder to make its next frame a sync frame, at most once every 300 ms.
    private fun askSync() {
        val now = SystemClock.uptimeMillis()
        if (now - lastSync < 300) return
        lastSync = now
        try { codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) } catch (e: Exception) {}
    }

    private fun applyBitrate() {
        try { codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) }) } catch (e: Exception) {}
    }

    private fun end() {
        // Teardown, stopForeground and stopSelf always run on the main thread, whoever calls end().
        main.post {
            cleanup()
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
            stopSelf()
        }
    }

    private fun cleanup() {
        // Idempotent: reached from each queued end() and again from onDestroy.
        if (stopped) return
        stopped = true
        main.removeCallbacks(watchdog)
        try { getSystemService(DisplayManager::class.java).unregisterDisplayListener(rotation) } catch (e: Exception) {}
        stopEncoder()   // before releasing the display/projection the virtual display renders into
        try { display?.release() } catch (e: Exception) {}
        display = null
        // projection is cleared before stop(), so the onStop → end() that follows finds the share
        // already stopped.
        val p = projection; projection = null
        try { p?.stop() } catch (e: Exception) {}
        try { wake?.let { w -> if (w.isHeld) w.release() } } catch (e: Exception) {}
        wake = null
        // Cleared only if instance still refers to this service.
        if (instance === this) instance = null
        starting = false
        Link.send(Link.TAB_STATE, byteArrayOf(0))   // the share has ended
        Link.listener?.onShare(false)
    }

    override fun onDestroy() {
        cleanup()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var instance: ScreenShareService? = null
            private set
        // Set on the main thread the moment the user starts a share, before the foreground service exists,
        // and cleared once it streams or ends. Guards against a second tap in that window starting two
        // shares, which the per-Service guards can't see.
        @Volatile var starting = false
        /**
         * May be called from any thread; the teardown itself is posted to the main thread.
         */
        fun stopNow() { instance?.end() }
    }
}
