/*
 * Finds a working home URL by probing candidate hosts and checks whether the stored one still
 * responds. obNewUrl saves its first passing host through AppUtils, which testNow then reads back;
 * both block on the network.
 */
package com.welrenex.app.utils

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

class HomeUrl {
    private val TAG = "HomeUrl"

    companion object{
        val DEF_HOME_URL = "https://api.mirror.example"
    }

    private val TITLE = "success"

    /**
     * Tried in order: the default, the x host, then hosts 2 to 15, sixteen in all.
     */
    private fun obTestUrl():List<String>{
        val ret = arrayListOf<String>()
        ret.add(DEF_HOME_URL)
        ret.add("https://api.mirrorx.example")
        for(i in 2..15){
            ret.add("https://api.mirror${i}.example")
        }
        return ret
    }

    /**
     * Redirects are not followed, so a 3xx answer fails isSuccessful and the next host is tried.
     */
    private fun obClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(4000, TimeUnit.MILLISECONDS)
            .writeTimeout(4000, TimeUnit.MILLISECONDS)
            .callTimeout(4000, TimeUnit.MILLISECONDS)
            .connectTimeout(4000, TimeUnit.MILLISECONDS)
            .webSocketCloseTimeout(4000, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .build()
    }

    fun obNewUrl():String? {
        val client = obClient()
        for (url in obTestUrl()) {
            try {
                val request: Request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                val response: Response = client.newCall(request).execute()
                // Passes only on a 2xx status whose body contains TITLE; use closes the response
                // either way, and an exception skips to the next host.
                if(response.use { it.isSuccessful && it.body.string().contains(TITLE) }){
                    AppUtils.set_home_url(url)
                    return url
                }
            }catch (e:Exception){
               Log.d(TAG, "obNewUrl: ${url}")
               e.printStackTrace()
            }
        }
        // Null leaves the stored URL unchanged.
        return null
    }

    fun testNow():Boolean{
        val client = obClient()
        val url = AppUtils.ob_home_url()
        try {
            val request: Request = Request.Builder()
                .url(url)
                .get()
                .build()
            val response: Response = client.newCall(request).execute()
            // Only the body text is checked here, not the status code.
            return (response.body.string().contains(TITLE))
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
    }
}
