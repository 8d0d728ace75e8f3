package com.lanbefen.tabdisplay

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.Device
import java.time.Duration

// The host's part of a run under Robolectric, shared by the launcher and the tests: what a user sees and
// taps, what the system does for the app, and the main looper's turns.

fun Activity.views(): List<View> {
    val found = mutableListOf<View>()
    fun walk(v: View) {
        found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

fun Activity.button(text: String) = views().filterIsInstance<Button>().first { it.text == text }

// The plain text lines on screen (not buttons or fields).
fun Activity.texts() = views().filter { it.javaClass == TextView::class.java }.map { (it as TextView).text.toString() }

// The window system's part: the video view's surface comes, as on a device once the view is shown.
fun Activity.giveSurface() {
    val fake = shadowOf(views().filterIsInstance<SurfaceView>().first()).fakeSurfaceHolder
    val surface = Surface(SurfaceTexture(0))
    val holder = object : SurfaceHolder by fake {
        override fun getSurface() = surface
    }
    fake.callbacks.forEach { it.surfaceCreated(holder) }
}

// The consent dialog's part: answers the activity's screen-capture request, if it made one.
fun Activity.answerConsent(ok: Boolean): Boolean {
    val request = shadowOf(this).nextStartedActivityForResult ?: return false
    shadowOf(this).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (ok) Device.consent() else null)
    return true
}

// The system's part: runs the service that the app asked to start, if it did.
fun startedService(): ScreenShareService? {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return null
    return Robolectric.buildService(ScreenShareService::class.java, intent).create().startCommand(0, 1).get()
}

// The system's part: binds the accessibility service, as once the user has turned it on.
fun connectControl(): ControlService = Robolectric.buildService(ControlService::class.java).create().get()
    .also { ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected") }

// Runs the main looper, its clock following real time, for about the given milliseconds.
fun turn(ms: Long = 20) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    Thread.sleep(ms)
}

fun until(what: String, cond: () -> Boolean) {
    repeat(500) {
        if (cond()) return
        turn()
    }
    throw AssertionError("timed out waiting for $what")
}
