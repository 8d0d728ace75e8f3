package com.lanbefen.tabdisplay

import android.media.MediaFormat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.media.MediaCrypto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import stubs.Mac
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

// The Mac's screen, touches and keys, mode and side, against the Mac stand-in in mode 1.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ScreenTest {
    private lateinit var mac: Mac
    private lateinit var a: MainActivity

    @Before
    fun start() {
        mac = Mac(1)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.button("Connect").performClick()
        until("CONFIG") { Link.mode == 1 && Link.config != null }
    }

    @After
    fun end() {
        Link.disconnect()
        mac.close()
    }

    @Test
    fun macFramesReachTheDecoderAndAreAcknowledged() {
        val decoders = AtomicInteger()
        val frames = AtomicInteger()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                frames.incrementAndGet()
                output.put(input)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                decoders.incrementAndGet()
            }
        }))
        a.giveSurface()
        until("decoded frames") { frames.get() >= 5 && mac.acks >= 5 }
        mac.command("mode 2") // a new CONFIG replaces the decoder, which asks for a key frame again
        until("a second decoder") { decoders.get() == 2 && mac.lines.count { it == "KEYFRAME" } == 2 }
    }

    @Test
    fun touchesAndKeysReachTheMac() {
        val v = a.views().filterIsInstance<SurfaceView>().first()
        until("the video view") { v.isShown && v.width > 0 }
        val w = v.width.toFloat()
        val h = v.height.toFloat()
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 4, h / 2, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w / 2, h / 2, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 2, h / 2, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f))
        v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 10f))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        val expected = listOf(
            "MOUSE down 0.25 0.5", "MOUSE move 0.5 0.5", "MOUSE up 0.5 0.5",
            "MOUSE down ${100f / w} ${100f / h}", "MOUSE cancel ${100f / w} ${100f / h}", "SCROLL 10.0 20.0",
            "KEY 29 meta 0 down", "KEY 29 meta 0 up"
        )
        val input = { mac.lines.filter { it.startsWith("MOUSE") || it.startsWith("SCROLL") || it.startsWith("KEY ") } }
        until("input at the Mac") { input().size >= expected.size }
        assertEquals(expected, input())
    }

    // Two fingers at (100, 100) and (200, 100), both moved by (d, 2d).
    private fun twoFingers(action: Int, d: Float) = MotionEvent.obtain(0, 0, action, 2,
        Array(2) { MotionEvent.PointerProperties().apply { id = it } },
        Array(2) { MotionEvent.PointerCoords().apply { x = 100f + 100f * it + d; y = 100f + 2 * d } },
        0, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun modeAndSideGoToTheMacAndComeBack() {
        a.button("Mirror").performClick()
        a.button("Left").performClick()
        until("mirror, left") { "Mode: mirror, left" in a.texts() }
        assertEquals(listOf("SET_MODE 2", "SET_SIDE left"), mac.lines.filter { it.startsWith("SET_") })
        assertEquals(2, Link.mode)
        assertTrue(Link.left)
        assertTrue(a.views().filterIsInstance<SurfaceView>().first().isShown)
        mac.command("mode 0")
        until("idle, left") { "Mode: idle, left" in a.texts() }
        assertTrue(a.button("Connect").isShown)
    }
}
