package com.lanbefen.tabdisplay

import org.junit.After
import stubs.Mac
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ConnectTest {
    private var mac: Mac? = null

    @After
    fun end() {
        Link.disconnect()
        mac?.close()
    }

    @Test
    fun usbConnectSendsHelloAndShowsTheLinkState() {
        val mac = Mac(0).also { mac = it }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.button("Connect").performClick()
        until("Connected") { "Connected" in a.texts() }
        until("HELLO") { "HELLO 1280x800 dpi 160" in mac.lines }
        mac.close()
        until("Disconnected") { "Disconnected" in a.texts() }
    }

    @Test
    fun noMacListeningSaysCantConnect() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.button("Connect").performClick()
        until("Can't connect") { a.texts().any { it.startsWith("Can't connect (") } }
    }
}
