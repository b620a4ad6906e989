package com.welrenex.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        mApp = this
    }
    companion object {
        lateinit var mApp:App
    }
}
