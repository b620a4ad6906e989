/*
 * Stores the running Application in mApp during onCreate and starts LogUtils with it.
 */
package com.welrenex.app

import android.app.Application
import com.welrenex.app.core.logging.LogUtils

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        mApp = this
        LogUtils.init(this)
    }
    companion object {
        lateinit var mApp:App
    }
}
