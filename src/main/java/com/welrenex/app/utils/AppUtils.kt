/*
 * Keeps the home URL in the private "setting" preferences, with the HomeUrl default as fallback;
 * init must run before either accessor.
 */
package com.welrenex.app.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object AppUtils {
    lateinit var sp: SharedPreferences
    val HOME_KEY = "release_home_url"
    fun ob_home_url(): String {
        // The !! holds because the default passed is non-null.
        return sp.getString(HOME_KEY, HomeUrl.DEF_HOME_URL)!!
    }

    fun set_home_url(url:String){
        sp.edit{
            putString(HOME_KEY, url)
        }
    }

    fun init(app: Context) {
        sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE)
    }

}
