package com.lanbefen.tabdisplay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription.StrokeDescription
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Mac

// The Mac controls the tablet through Link and ControlService; the screen is 1280x800 pixels.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ControlTest {
    private val mac = Mac(0)
    private lateinit var service: ControlService

    @Before
    fun start() {
        service = connectControl()
        Link.connect("127.0.0.1", 1280, 800, 160)
        until("connected") { Link.mode == 0 }
    }

    @After
    fun end() {
        Link.disconnect()
        mac.close()
    }

    private fun strokes() = shadowOf(service).gesturesDispatched.map { it.description().getStroke(0) }

    // A stroke's first and last point.
    private fun ends(s: StrokeDescription) = s.path.approximate(0.5f).let { listOf(it[1], it[2], it[it.size - 2], it[it.size - 1]) }

    @Test
    fun tapAndDragBecomeGesturesAtTheirScreenPoints() {
        mac.command("tap 0.5 0.25")
        until("a tap") { strokes().size == 2 }
        val (down, up) = strokes()
        assertEquals(listOf(640f, 200f, 640f, 200f), ends(down))
        assertEquals(listOf(640f, 200f, 640f, 200f), ends(up))
        assertTrue(down.willContinue())
        assertEquals(down.id, up.continuedStrokeId)
        assertFalse(up.willContinue())
        mac.command("drag 0 0 0.5 0.5")
        until("a drag") { strokes().size == 8 }
        val drag = strokes().drop(2)
        drag.zipWithNext { a, b -> assertEquals(a.id, b.continuedStrokeId) }
        assertEquals(listOf(0f, 0f), ends(drag.first()).take(2))
        assertEquals(listOf(640f, 400f), ends(drag.last()).drop(2))
        assertFalse(drag.last().willContinue())
    }

    @Test
    fun scrollIsASwipeFromTheCentre() {
        mac.command("scroll 100 -50")
        until("a swipe") { strokes().size == 1 }
        assertEquals(listOf(640f, 400f, 740f, 350f), ends(strokes()[0]))
    }

    @Test
    fun textAndKeysActOnTheFocusedField() {
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true; text = "Hel" }
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(field)
        shadowOf(service).setRootInActiveWindow(root)
        mac.command("text lo")
        mac.command("key 8")
        mac.command("key 1")
        until("the keys") { shadowOf(service).globalActionsPerformed.isNotEmpty() }
        val texts = shadowOf(field).performedActionsWithArgs.map {
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, it.first)
            it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
        }
        assertEquals(listOf("Hello", "He"), texts)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun linkDroppingMidDragEndsTheHeldStroke() {
        service.onPointer(0, 0.5f, 0.5f) // a drag begun by the Mac
        mac.close()
        until("the link down") { !Link.connected }
        turn(100)
        service.onPointer(1, 0.6f, 0.6f)
        assertEquals(1, strokes().size)
    }
}
