/*
 * Native graphics mode makes view.draw produce real pixels for the saved PNG. The wait ends when
 * the launcher has started another activity or when no route is still at -2 (unchecked), which
 * covers both the automatic entry and the welcome-screen outcome. The Compose tree and the
 * screenshot are taken only after the frames settle, so they show the final screen.
 */
package com.welrenex.app

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrenex.app.route.HomeUrl
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README, not a test (Surefire's includes skip this name): opens the
 * launcher activity as a launcher does, lets the route checks finish, prints the Compose tree of
 * what the screen shows and saves the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val scenario = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The first argument raises the wait limit above the default, giving real network checks
        // time to finish.
        idleUntil(60_000) {
            shadowOf(app).peekNextStartedActivity() != null || HomeUrl.routes.none { it.latency == -2L }
        }
        compose.waitForIdle()
        println(compose.onRoot().printToString())
        // peek leaves the started intent queued, so printing it consumes nothing.
        shadowOf(app).peekNextStartedActivity()?.let { println("Started: ${it.component?.className}") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's laid-out size, at full 32-bit colour.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The target/ path is relative to the run's working directory. The quality value 100
            // has no effect on lossless PNG.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to target/start.png")
        }
    }
}
