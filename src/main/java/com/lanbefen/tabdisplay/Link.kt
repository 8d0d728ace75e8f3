/*
 * Keeps one TCP link to a host on port 7777 and frames every message as a type byte, a four-byte
 * length and a payload. connect() replaces any current socket and starts a reader thread, which
 * connects, sends HELLO and the share state, starts a once-a-second ping thread and then passes
 * each incoming message to handle(). handle() forwards it to the Listener, the ControlHandler or
 * ScreenShareService. Outgoing writes all run on one single-thread executor, so writes from many
 * threads never interleave, and video frames are counted in bytes so that late delta frames can be
 * dropped. Shared state is only reset by the thread whose socket is still current (socket === s),
 * and while a share runs the link reconnects over the known hosts.
 */
package com.lanbefen.tabdisplay

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.text.Charsets

object Link {
    const val PORT = 7777

    /**
     * Type byte that leads each frame on the wire; PING from the host only arms the read timeout
     * in run(), and handle() ignores any type it has no branch for.
     */
    const val HELLO = 1
    const val MOUSE = 2
    const val SCROLL = 3
    const val KEY = 4
    const val KEYFRAME = 5
    const val ACK = 6
    const val SET_MODE = 7
    const val SET_SIDE = 8
    const val TAB_CONFIG = 9
    const val TAB_FRAME = 10
    const val TAB_PING = 11
    const val TAB_STATE = 12
    const val CONFIG = 16
    const val FRAME = 17
    const val MODE = 18
    const val PING = 19
    const val TAB_KEYFRAME = 20

    /**
     * Remote input codes whose payloads handle() hands to control.
     */
    const val CTL_POINTER = 0x20
    const val CTL_SCROLL = 0x21
    const val CTL_TEXT = 0x22
    const val CTL_KEY = 0x23

    interface Listener {
        fun onConfig(c: Config)
        fun onFrame(data: ByteArray, len: Int)
        fun onState(text: String, connected: Boolean)
        fun onShare(on: Boolean)
        fun onMode(mode: Int)
    }

    interface ControlHandler {
        fun onPointer(kind: Int, nx: Float, ny: Float)
        fun onScroll(dx: Float, dy: Float)
        fun onText(text: String)
        fun onKey(key: Int)
    }

    @Volatile
    var listener: Listener? = null

    @Volatile
    var control: ControlHandler? = null

    @Volatile
    var appContext: Context? = null

    @Volatile
    var wifiHost: String = ""

    /**
     * -1 means no mode has been reported; it is reset on every close and set from byte 0 of a MODE
     * message.
     */
    @Volatile
    var mode = -1
        private set

    @Volatile
    var left = false
        private set

    /**
     * Longest side taken from MODE bytes 2–3; values below 640 are ignored, and a disconnect does
     * not reset it.
     */
    @Volatile
    var maxLong = 2560
        private set

    /**
     * elapsedRealtime of the first loss seen while sharing; 0 means no loss is pending, and it is
     * cleared on every successful connect.
     */
    @Volatile
    private var lostAt = 0L

    /**
     * Index into the reconnect host rotation, reset to 0 once a connection succeeds.
     */
    private var retry = 0

    @Volatile
    private var host = ""

    /**
     * w, h and dpi are kept so that reconnects send the same HELLO.
     */
    @Volatile
    private var w = 0

    @Volatile
    private var h = 0

    @Volatile
    private var dpi = 0

    private val EMPTY = ByteArray(0)
    private val tx = Executors.newSingleThreadExecutor()

    /**
     * Queued video bytes above which sendVideo drops non-key frames.
     */
    private const val VIDEO_BACKLOG = 300_000

    private val pending = AtomicInteger(0)

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var out: DataOutputStream? = null

    @Volatile
    var config: Config? = null
        private set

    @Volatile
    var connected = false
        private set

    @Volatile
    var connecting = false
        private set

    @Synchronized
    fun connect(host: String, w: Int, h: Int, dpi: Int) {
        closeSocket()
        this.host = host
        this.w = w
        this.h = h
        this.dpi = dpi
        val s = Socket()
        socket = s
        connecting = true
        thread(name = "link", priority = Thread.MAX_PRIORITY) {
            run(s, host)
        }
    }

    @Synchronized
    fun disconnect() = closeSocket()

    /**
     * Clearing socket before closing it makes the old reader's finally block see a different
     * socket, so disconnect() sends no "Disconnected" state and starts no retry.
     */
    private fun closeSocket() {
        val s = socket
        socket = null
        connected = false
        connecting = false
        mode = -1
        config = null
        out = null
        try {
            s?.close()
        } catch (e: Exception) {
        }
    }

    @Volatile
    var usb = false
        private set

    /**
     * Last host that connected and the first one tried on reconnect.
     */
    @Volatile
    private var lastGood = ""

    private fun run(s: Socket, host: String) {
        // set once the socket is up: later failures read as a disconnect
        var shown = false
        var msg = ""
        try {
            listener?.onState("Connecting to $host…", false)
            s.tcpNoDelay = true
            s.sendBufferSize = 256 * 1024
            // The connect attempt gives up after 2500 ms.
            s.connect(InetSocketAddress(host, PORT), 2500)
            val dout = DataOutputStream(BufferedOutputStream(s.getOutputStream(), 65536))
            val din = DataInputStream(BufferedInputStream(s.getInputStream(), 65536))
            // Under connect()'s lock: a socket replaced while it was connecting must not mark the
            // link up.
            synchronized(this) {
                if (socket !== s) throw IOException("Socket closed")
                out = dout
                usb = host == "127.0.0.1"
                lastGood = host
                lostAt = 0L
                retry = 0
                connecting = false
                connected = true
            }
            shown = true

            // Three big-endian ints (ByteBuffer's default order): width, height, dpi.
            val hello = ByteBuffer.allocate(12).putInt(w).putInt(h).putInt(dpi).array()
            send(HELLO, hello)
            send(
                TAB_STATE,
                byteArrayOf(if (ScreenShareService.instance != null) 1 else 0)
            )
            // Stops within a second of this socket being replaced or cleared.
            thread(isDaemon = true, name = "link-ping") {
                while (socket === s) {
                    // keepalive once a second while this socket is current
                    send(TAB_PING)
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
            listener?.onState("Connected", true)

            // The buffer starts at 1 MiB and only grows, and it is reused. onFrame gets this same
            // array, which the next read may overwrite.
            var buf = ByteArray(1 shl 20)
            var timeoutSet = false
            while (true) {
                val type = din.readUnsignedByte()
                val len = din.readInt()
                // Header: an unsigned type byte, then a big-endian int length; a negative length
                // or one above 16,000,000 ends the link.
                if (len < 0 || len > 16_000_000) throw IOException("bad message")
                if (len > buf.size) buf = ByteArray(len)
                din.readFully(buf, 0, len)
                // Until the first PING, reads block with no timeout. After it, 7 s of silence
                // throws and ends the link.
                if (type == PING && !timeoutSet) {
                    s.soTimeout = 7000
                    timeoutSet = true
                }
                handle(type, buf, len)
            }
        } catch (e: Exception) {
            msg = e.message ?: e.javaClass.simpleName
        } finally {
            try {
                s.close()
            } catch (e: Exception) {
            }
            // Only the reader whose socket is still current resets the shared state, reports the
            // state and retries.
            if (socket === s) {
                connected = false
                connecting = false
                mode = -1
                config = null
                out = null
                control?.onPointer(5, 0f, 0f) // drop any phantom drag
                listener?.onState(
                    if (shown) "Disconnected" else "Can't connect ($msg)",
                    false
                )
                // Runs on this reader thread; a successful retry starts a fresh reader through
                // connect().
                retryWhileSharing(s)
            }
        }
    }

    // While sharing, keep reconnecting over the known hosts; after 5 minutes
    // without a link the share is stopped.
    private fun retryWhileSharing(s: Socket) {
        if (ScreenShareService.instance == null) return
        val now = SystemClock.elapsedRealtime()
        // Only the first loss in a run sets the start point, so repeated failed retries keep
        // counting from there.
        if (lostAt == 0L) lostAt = now
        // The share is stopped once more than 300,000 ms have passed since the first loss, even if
        // attempts keep failing.
        if (now - lostAt > 300_000) {
            ScreenShareService.stopNow()
            return
        }
        try {
            Thread.sleep(1200)
        } catch (e: InterruptedException) {
            return
        }
        // connect() or disconnect() may have run during the sleep, and the share may have stopped.
        if (socket !== s || ScreenShareService.instance == null) return
        // Loopback keeps the list from being empty. If lastGood equals wifiHost, distinct leaves
        // two entries, so retries alternate between that host and loopback.
        val hosts = listOf(lastGood, wifiHost, "127.0.0.1")
            .filter { it.isNotEmpty() }.distinct()
        connect(hosts[retry++ % hosts.size], w, h, dpi)
    }

    /**
     * Does nothing without a link. The stream is captured now, and the payload is written later on
     * tx, so the caller must not change the array afterwards.
     */
    fun send(type: Int, payload: ByteArray = EMPTY) {
        val o = out ?: return
        tx.execute { write(o, type, payload) }
    }

    /**
     * Errors are swallowed here; a broken socket ends the reader loop, which does the cleanup.
     */
    private fun write(o: DataOutputStream, type: Int, payload: ByteArray) {
        try {
            o.writeByte(type)
            o.writeInt(payload.size)
            o.write(payload)
            o.flush()
        } catch (e: Exception) {
            // the reader loop owns the failure signal
        }
    }

    fun backlog(): Int = pending.get()

    /**
     * Returns false only when a non-key frame is dropped; key frames are queued whatever the
     * backlog. For example, with 310,000 bytes pending a delta frame returns false.
     */
    fun sendVideo(data: ByteArray, key: Boolean): Boolean {
        val o = out ?: return true // nobody to send to: pretend we did
        if (!key && pending.get() > VIDEO_BACKLOG) return false
        pending.addAndGet(data.size)
        tx.execute {
            try {
                write(o, TAB_FRAME, data)
            } finally {
                // The bytes are released even if the task throws, so the counter cannot drift
                // upward.
                pending.addAndGet(-data.size)
            }
        }
        return true
    }

    fun mouse(kind: Int, x: Float, y: Float) {
        // Kind byte followed by two big-endian floats, 9 bytes in all.
        val b = ByteBuffer.allocate(9).put(kind.toByte()).putFloat(x).putFloat(y).array()
        send(MOUSE, b)
    }

    fun scroll(dx: Float, dy: Float) {
        val b = ByteBuffer.allocate(8).putFloat(dx).putFloat(dy).array()
        send(SCROLL, b)
    }

    fun key(code: Int, meta: Int, down: Boolean) {
        // The code is cut to 16 bits, then come the meta int and a 1/0 down flag: 7 bytes.
        val b = ByteBuffer.allocate(7).putShort(code.toShort()).putInt(meta)
            .put(if (down) 1.toByte() else 0.toByte()).array()
        send(KEY, b)
    }

    private fun handle(type: Int, b: ByteArray, n: Int) {
        // The wrap covers only the n bytes of this message, and reads start at offset 0.
        val bb = ByteBuffer.wrap(b, 0, n)
        when (type) {
            TAB_KEYFRAME -> ScreenShareService.instance?.requestKey()

            // Two ints give width and height; at least one more byte must follow, and those bytes
            // are copied into csd.
            CONFIG -> if (n > 8) {
                val c = Config(bb.int, bb.int, b.copyOfRange(8, n))
                config = c
                listener?.onConfig(c)
            }

            FRAME -> {
                // The ACK is queued before the frame is handed on.
                send(ACK)
                listener?.onFrame(b, n)
            }

            MODE -> if (n >= 1) {
                mode = b[0].toInt()
                left = n > 1 && b[1].toInt() == 1
                if (n >= 4) {
                    // Unsigned big-endian 16-bit value: bytes 0x0A, 0x00 give 2560.
                    val long = ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
                    if (long >= 640) maxLong = long
                }
                val svc = ScreenShareService.instance
                // mode 3 keeps a running share and asks it for a keyframe;
                // any other mode stops the share
                if (mode != 3) ScreenShareService.stopNow()
                else svc?.requestKey()

                // with no listener attached, bring the app up for mode 3
                val l = listener
                if (l != null) {
                    l.onMode(mode)
                } else if (mode == 3 && svc == null) {
                    openApp()
                }
            }

            CTL_POINTER -> if (n >= 9) {
                control?.onPointer(bb.get().toInt(), bb.float, bb.float)
            }

            CTL_SCROLL -> if (n >= 8) {
                control?.onScroll(bb.float, bb.float)
            }

            // The whole payload is decoded as UTF-8, and an empty payload gives an empty string.
            CTL_TEXT -> control?.onText(String(b, 0, n, Charsets.UTF_8))

            // The byte is signed, so codes above 127 arrive as negative numbers.
            CTL_KEY -> if (n >= 1) {
                control?.onKey(b[0].toInt())
            }
        }
    }

    private fun openApp() {
        // Without a stored context, nothing opens. NEW_TASK is needed to start an activity from a
        // non-activity context, and any failure is ignored.
        val ctx = appContext ?: return
        try {
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Width and height come from the first two ints of CONFIG, and csd holds the payload bytes
     * after them.
     */
    class Config(val width: Int, val height: Int, val csd: ByteArray)
}
