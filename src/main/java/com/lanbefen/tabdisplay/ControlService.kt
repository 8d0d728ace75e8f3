package com.lanbefen.tabdisplay

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.accessibilityservice.GestureDescription.StrokeDescription
import android.graphics.Path
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

// The Mac's pointer and keyboard on this tablet while it is shown on the Mac: once the system connects
// this accessibility service it is Link.control, and the CTL_* messages come here on the link thread.
class ControlService : AccessibilityService(), Link.ControlHandler {

    // The stroke held between pointer down and up, and where it ends.
    private var stroke: StrokeDescription? = null
    private var lastX = 0f
    private var lastY = 0f

    override fun onServiceConnected() {
        Link.control = this
    }

    override fun onDestroy() {
        if (Link.control === this) Link.control = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun screen() = DisplayMetrics().also {
        getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(it)
    }

    private fun line(x1: Float, y1: Float, x2: Float, y2: Float) = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }

    private fun dispatch(s: StrokeDescription) = dispatchGesture(GestureDescription.Builder().addStroke(s).build(), null, null)

    // 0 down starts a continued stroke, 1 move continues it, 2 up ends it (a tap where it did not move),
    // 5 drops it without a tap.
    @Synchronized
    override fun onPointer(kind: Int, nx: Float, ny: Float) {
        val dm = screen()
        val x = (nx * dm.widthPixels).coerceIn(0f, dm.widthPixels - 1f)
        val y = (ny * dm.heightPixels).coerceIn(0f, dm.heightPixels - 1f)
        val s = when (kind) {
            0 -> StrokeDescription(line(x, y, x, y), 0, STEP, true)
            1, 2 -> stroke?.continueStroke(line(lastX, lastY, x, y), 0, STEP, kind == 1)
            else -> null
        }
        if (s != null) dispatch(s)
        stroke = s?.takeIf { it.willContinue() }
        lastX = x
        lastY = y
    }

    // A short swipe from the screen centre by dx, dy pixels, kept inside the screen.
    override fun onScroll(dx: Float, dy: Float) {
        val dm = screen()
        val cx = dm.widthPixels / 2f
        val cy = dm.heightPixels / 2f
        val path = line(cx, cy, (cx + dx).coerceIn(0f, dm.widthPixels - 1f), (cy + dy).coerceIn(0f, dm.heightPixels - 1f))
        dispatch(StrokeDescription(path, 0, SWIPE, false))
    }

    override fun onText(text: String) {
        val f = field() ?: return
        setText(f, (f.text ?: "").toString() + text)
    }

    // 1 back, 2 home, 3 recents, 8 deletes the focused field's last character, 13 is its IME enter action.
    override fun onKey(key: Int) {
        when (key) {
            1 -> performGlobalAction(GLOBAL_ACTION_BACK)
            2 -> performGlobalAction(GLOBAL_ACTION_HOME)
            3 -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            8 -> field()?.let { f -> setText(f, (f.text ?: "").toString().dropLast(1)) }
            13 -> field()?.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        }
    }

    private fun setText(f: AccessibilityNodeInfo, text: String) {
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    // The focused editable node of the active window.
    private fun field(): AccessibilityNodeInfo? = rootInActiveWindow?.let { focused(it) }

    private fun focused(n: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (n.isFocused && n.isEditable) return n
        for (i in 0 until n.childCount) n.getChild(i)?.let { c -> focused(c)?.let { return it } }
        return null
    }

    companion object {
        private const val STEP = 10L
        private const val SWIPE = 100L
    }
}
