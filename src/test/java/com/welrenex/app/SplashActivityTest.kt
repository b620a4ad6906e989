/*
 * Launches the launcher activity against MockWebServer routes to test the route checks. The first
 * route that answers with the expected body becomes the home URL and opens MainActivity. When
 * every route fails, the welcome screen shows each failure, and a tap enters MainActivity with the
 * tapped route. HomeUrl.routes and RouteRepository.homeUrl are shared static state, so each test
 * replaces the routes before launching and restore puts back the defaults captured at
 * construction.
 */
package com.welrenex.app

import android.app.Activity
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welrenex.app.route.HomeUrl
import com.welrenex.app.route.RouteInfo
import com.welrenex.app.route.RouteRepository
import com.welrenex.app.ui.main.MainActivity
import com.welrenex.app.ui.welcome.WelcomeScreen
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Copied before any test edits the list, so restore can rebuild it.
     */
    private val defaultRoutes = HomeUrl.routes.toList()
    private val server = MockWebServer().apply { start() }
    private var splash: ActivityScenario<Activity>? = null

    @After
    fun restore() {
        HomeUrl.routes.clear()
        HomeUrl.routes.addAll(defaultRoutes)
        RouteRepository.homeUrl = HomeUrl.DEF_HOME_URL
        // The rule drives the compositions' frames: let them settle before the next test.
        compose.waitForIdle()
        // The scenario and server are closed only after the compositions are idle.
        splash?.close()
        server.close()
    }

    /** A local address that refuses connections. */
    private fun deadUrl(): String = MockWebServer().run { start(); url("/").toString().also { close() } }

    /** Starts the launcher activity the way a launcher does. */
    private fun launch(vararg urls: String) {
        HomeUrl.routes.clear()
        HomeUrl.routes.addAll(urls.map { RouteInfo(url = it) })
        // Routes are replaced before the launch, so the checks see only these URLs, in this order.
        splash = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Test
    fun firstHealthyRouteBecomesHomeUrlAndOpensMain() {
        // One queued reply serves the single check this server receives.
        server.enqueue(MockResponse(body = "ok: success"))
        val healthy = server.url("/").toString()
        // The refused route comes first, so a healthy result at index 1 shows that one failure
        // does not stop the search.
        launch(deadUrl(), healthy)

        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(healthy, RouteRepository.homeUrl)
        // The refused route is marked -1, the value the welcome screen renders as 检测失败.
        assertEquals(-1L, HomeUrl.routes[0].latency)
        assertTrue(HomeUrl.routes[1].isHealthy)
    }

    @Test
    fun withoutHealthyRouteWelcomeScreenShowsFailuresAndATapEntersMain() {
        // A 200 status with the wrong body still fails, as the two failure labels below confirm.
        server.enqueue(MockResponse(code = 200, body = "no"))
        val wrongBody = server.url("/").toString()
        val dead = deadUrl()
        launch(wrongBody, dead)

        idleUntil { HomeUrl.routes.all { it.latency == -1L } }
        compose.onAllNodesWithText("检测失败").assertCountEquals(2)
        // No route passed, so nothing starts until the user taps a row.
        assertNull(shadowOf(app).nextStartedActivity)

        compose.onNodeWithText(dead).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(dead, RouteRepository.homeUrl)
    }

    @Test
    fun welcomeScreenShowsEachRouteState() {
        HomeUrl.routes.clear()
        HomeUrl.routes.addAll(listOf(RouteInfo("https://a.example"), RouteInfo("https://b.example", 42, true)))
        // A bare ComponentActivity hosts WelcomeScreen alone, with no route checks running, so the
        // labels come only from the preset latencies.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            WelcomeScreen(onEnterMain = {})
        }
        compose.onNodeWithText("未检测").assertExists()
        // The preset latency 42 renders as "42 ms". The URL-only route shows 未检测, so its default
        // latency must be -2.
        compose.onNodeWithText("42 ms").assertExists()
    }
}
