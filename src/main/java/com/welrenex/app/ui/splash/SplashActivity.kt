/*
 * Shows the Compose welcome screen while route checks run in the background, then opens the main
 * screen with a route URL. loadTestUrl runs healthyUrl on the IO dispatcher; it checks routes in
 * order for up to three rounds and writes each result back into HomeUrl.routes. The welcome screen
 * callback and the check result both go through jumpUrl, so only the first of them navigates.
 */
package com.welrenex.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.welrenex.app.route.HomeUrl
import com.welrenex.app.route.RouteInfo
import com.welrenex.app.route.RouteRepository
import com.welrenex.app.ui.main.MainActivity
import com.welrenex.app.ui.theme.AppTheme
import com.welrenex.app.ui.welcome.WelcomeScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动页，使用 Compose 的欢迎页。
 *
 * 启动时使用 [HomeUrl] 逐路测活（最多三轮），任取一个正常路线即可跳转主页。
 */
class SplashActivity : ComponentActivity() {

    /**
     * Set by the first jumpUrl call, so a later call from the other path is ignored.
     */
    private var hasNavigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                WelcomeScreen(onEnterMain = { homeUrl ->
                    jumpUrl(homeUrl)
                })
            }
        }
        loadTestUrl()
    }

    private fun jumpUrl(homeUrl: String) {
        // Also skips navigation once the activity is finishing.
        if (hasNavigated || isFinishing) return
        hasNavigated = true

        Log.d(TAG, "jumpUrl: $homeUrl")
        RouteRepository.homeUrl = homeUrl

        val intent = Intent(this@SplashActivity, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK starts MainActivity in a fresh task, so Back cannot return
            // here.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    private fun loadTestUrl() {
        lifecycleScope.launch {
            val homeUrlHelper = HomeUrl()
            // A snapshot, so the loop is not affected when results are written into HomeUrl.routes
            // by index.
            val routes = HomeUrl.routes.toList()

            //任一可用即跳转
            val candidate = withContext(Dispatchers.IO) {
                healthyUrl(routes, homeUrlHelper)
            }

            if (candidate != null) {
                jumpUrl(candidate)
            }
        }
    }

    private suspend fun healthyUrl(routes: List<RouteInfo>, homeUrlHelper: HomeUrl): String? {
        // With 4 routes, at most 12 checks run, stopping at the first healthy one.
        repeat(3) { round ->
            for ((idx, route) in routes.withIndex()) {

                val checked = homeUrlHelper.checkRoute(route)

                withContext(Dispatchers.Main) {
                    HomeUrl.routes[idx] = checked
                }

                if (checked.isHealthy) {
                    return checked.url
                }
            }
        }
        // No healthy route in any round: loadTestUrl does not navigate, so only the welcome screen
        // can.
        return null
    }


    companion object {
        private const val TAG = "SplashActivity"
    }
}
