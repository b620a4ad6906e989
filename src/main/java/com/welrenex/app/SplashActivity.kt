/*
 * Shows a blank white screen while it checks, off the main thread, whether the home URL answers.
 * If it does not, it asks HomeUrl for a replacement, and when none comes back it stores the
 * default home URL. In each branch it then opens MainActivity and finishes itself.
 */
package com.welrenex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.welrenex.app.utils.AppUtils
import com.welrenex.app.utils.HomeUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 闪屏页
 */
class SplashActivity : ComponentActivity() {

    /**
     * Runs at construction, before onCreate, so AppUtils is set up before loadTestUrl uses it.
     */
    init {
        AppUtils.init(App.mApp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Box(modifier = Modifier.background(Color.White)){
            }
        }

        loadTestUrl()
    }


    /**
     * 加载测速
     */
    private fun loadTestUrl() {

        // lifecycleScope cancels this coroutine if the activity is destroyed first, and then
        // MainActivity is never started.
        lifecycleScope.launch {
            val homeUrl = HomeUrl()
            // The network checks run on IO, and the coroutine resumes on the main thread for the
            // Toasts and startActivity.
            val homeUrlReachable = withContext(Dispatchers.IO) {
                homeUrl.testNow()
            }

            if (!homeUrlReachable) {
                Toast.makeText(this@SplashActivity, "请等待服务器切换地址 。。。", Toast.LENGTH_SHORT).show()
                val newUrl = withContext(Dispatchers.IO) {
                    homeUrl.obNewUrl()
                }

                // Only a null or empty result falls back to DEF_HOME_URL; a non-empty result is
                // not stored here.
                if (newUrl.isNullOrEmpty()) {
                    Toast.makeText(this@SplashActivity, "无可用地址", Toast.LENGTH_SHORT).show()
                    AppUtils.set_home_url(HomeUrl.DEF_HOME_URL)
                }

            }



            // 启动MainActivity
            val i = Intent(this@SplashActivity, MainActivity::class.java)
            i.addFlags(0)
            startActivity(i)
            // Removes the splash from the back stack, so Back from MainActivity does not return
            // here.
            finish()
        }
    }

}
