package com.lanbefen.tabdisplay

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Device
import stubs.Mac
import java.util.concurrent.atomic.AtomicInteger

// The tablet shown on the Mac, through consent, ScreenShareService and the device stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ShareTest {
    private val mac = Mac(0)
    private val device = Device()

    @After
    fun end() {
        ScreenShareService.stopNow()
        turn()
        Link.disconnect()
        mac.close()
    }

    private fun connected(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.button("Connect").performClick()
        until("MODE 0") { Link.mode == 0 }
        return a
    }

    private fun share(a: MainActivity): ScreenShareService {
        mac.command("mode 3")
        until("consent asked") { a.answerConsent(true) }
        return startedService()!!
    }

    @Test
    fun macModeThreeSharesTheTabletUntilAnotherMode() {
        val a = connected()
        val s = share(a)
        until("frames at the Mac") { device.frame(s); mac.tabFrames >= 3 }
        val config = "TAB_CONFIG 1280x800 csd ${Device.CSD.size} bytes"
        assertTrue(mac.lines.containsAll(listOf("TAB_STATE on", config)))
        assertTrue(a.button("Stop showing").isShown)
        mac.command("keyframe")
        until("TAB_CONFIG again") { mac.lines.count { it == config } == 2 }
        mac.command("mode 1")
        until("TAB_STATE off") { mac.lines.last { it.startsWith("TAB_STATE") } == "TAB_STATE off" }
        assertNull(ScreenShareService.instance)
        until("Show tablet") { a.button("Show tablet").isShown }
    }

    @Test
    fun refusedConsentStartsNothing() {
        val a = connected()
        mac.command("mode 3")
        until("consent asked") { a.answerConsent(false) }
        assertNull(startedService())
        assertFalse(ScreenShareService.starting)
    }

    @Test
    fun modeThreeWithNoActivityOpenBringsTheAppUp() {
        Link.appContext = RuntimeEnvironment.getApplication()
        Link.listener = null
        Link.connect("127.0.0.1", 1280, 800, 160)
        mac.command("mode 3")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        until("MainActivity started") { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(a.answerConsent(true))
        assertTrue(startedService() === ScreenShareService.instance)
    }

    @Test
    fun congestedLinkLowersTheBitrateAndHoldsFramesUntilAKeyFrame() {
        val s = share(connected())
        device.frame(s) // one frame only, so that none is still on its way when the count is taken
        until("a first frame") { mac.tabFrames >= 1 }
        val pending = Link::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as AtomicInteger
        val bitrate = ScreenShareService::class.java.getDeclaredField("bitrate").apply { isAccessible = true }
        val before = bitrate.getInt(s)
        pending.addAndGet(400_000) // the Mac is not keeping up
        device.frame(s)
        until("the bitrate lowered") { bitrate.getInt(s) == (before * 0.8).toInt() }
        pending.addAndGet(-400_000)
        val sent = mac.tabFrames
        repeat(5) { device.frame(s) }
        turn(200)
        assertEquals(sent, mac.tabFrames) // held: no key frame yet
        // the watchdog rebuilds the encoder for the owed key frame, which goes out
        until("a key frame") { device.frame(s); mac.tabFrames > sent }
    }
}
