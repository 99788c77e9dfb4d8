package com.syvivik.twa

import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts MainActivity in Robolectric through its whole lifecycle. The choreographer is paused: the
 * splash's endless animations would otherwise make every idle run the clock on until the splash is
 * gone.
 */
fun startApp(): MainActivity {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper [ms] on, a 16 ms frame at a time, so posts and animations run at their times. */
fun runMainLooper(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat((ms / 16).toInt()) { looper.idleFor(Duration.ofMillis(16)) }
}
