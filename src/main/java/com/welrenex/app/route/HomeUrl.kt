/*
 * Probes a candidate server route and returns a new RouteInfo holding the measured latency and
 * health. routes holds the built-in candidates as Compose-observable state. The probe is a
 * blocking DNS lookup followed by a GET, so checkRoute has to run off the main thread. Every
 * timeout is 4 seconds.
 */
package com.welrenex.app.route

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class HomeUrl{

    private val client = OkHttpClient.Builder()
        .connectTimeout(4000, TimeUnit.MILLISECONDS)
        .readTimeout(4000, TimeUnit.MILLISECONDS)
        .writeTimeout(4000, TimeUnit.MILLISECONDS)
        .callTimeout(4000,TimeUnit.MILLISECONDS)
        .webSocketCloseTimeout(4000, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .build()

    fun checkRoute(route: RouteInfo): RouteInfo {
        var isHealthy = false
        var latency = -1L

        try {
            // 1. 先做 DNS 解析检查
            val url = URL(route.url)
            // An unresolvable host throws here, leaving the result at latency -1 and unhealthy.
            InetAddress.getByName(url.host)

            // 2. OkHttp 健康探测
            val request = Request.Builder()
                .url(route.url)
                .get()
                .build()

            val startTime = System.currentTimeMillis()

            val response = client.newCall(request).execute()
            var body = ""
            var successful = false
            response.use {
                if (response.isSuccessful) {
                    successful = true
                    body = it.body.string()
                }
            }

            val endTime = System.currentTimeMillis()
            // The timing covers the request and the body read; for example, a start of 1000 ms and
            // an end of 1250 ms gives 250.
            latency = endTime - startTime

            // A route is healthy only for a 2xx reply whose body contains "success"; otherwise the
            // latency is reset to -1.
            if (successful && body.contains("success")){
                isHealthy = true
            }else {
                latency = -1
                isHealthy = false
            }

        } catch (e: Exception) {
            Log.d("HomeUrl", "Route check failed: ${route.url}", e)
        }

        // 返回更新后的数据
        return RouteInfo(url = route.url, latency = latency, isHealthy = isHealthy)
    }

    companion object{
        const val DEF_HOME_URL = "https://api.route.example"

        val routes = mutableStateListOf(
            RouteInfo(url = DEF_HOME_URL),
            RouteInfo(url = "https://api.route1.example"),
            RouteInfo(url = "https://api.route2.example")
        )

    }
}
