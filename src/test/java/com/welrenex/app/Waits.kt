/*
 * Polls a condition while stepping Robolectric's main looper, and fails with "timed out" once the
 * deadline passes.
 */
package com.welrenex.app

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; the route checks and LogUtils work on other threads. */
fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The real sleep gives background threads time to make progress between looper steps.
        Thread.sleep(20)
    }
}
