package com.lanbefen.tabdisplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.SurfaceView
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import java.io.File

// Starts the app in its host, Robolectric, on a landscape tablet, as the README says:
// mvn -B test -Dtest=Launch -Dhost=127.0.0.1 -Dseconds=20
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.views().filterIsInstance<EditText>().first().setText(System.getProperty("host", ""))
        a.giveSurface()
        a.button("Connect").performClick()
        val video = a.views().filterIsInstance<SurfaceView>().first()
        val device = Device()
        // the accessibility service as the system binds it, over an active window with one focused field
        val control = shadowOf(connectControl())
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        control.setRootInActiveWindow(field)
        var touched = false
        var shown = ""
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "20").toInt()
        while (System.currentTimeMillis() < end) {
            turn(50)
            a.answerConsent(true) // the system's consent dialog
            startedService()
            ScreenShareService.instance?.let { device.frame(it) } // what the screen shows
            val typed = shadowOf(field).performedActionsWithArgs.map { it.second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) }
            val now = a.texts().joinToString(" | ") +
                " || control: ${control.gesturesDispatched.size} strokes, global actions ${control.globalActionsPerformed}, field $typed"
            if (now != shown) println("screen: $now")
            shown = now
            if (!touched && video.isShown && video.width > 0) {
                // a finger drawn across the Mac's screen, as a user would
                touched = true
                for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.25f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.75f)) {
                    video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, video.width * x, video.height / 2f, 0))
                }
            }
        }
        val v = a.window.decorView
        val picture = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(picture))
        File("target/tabdisplay.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/tabdisplay.png")
        Link.disconnect()
    }
}
