/*
 * Initializes KadeClient first at process start, because MainAgent.init then reads the preferences
 * it exposes.
 */
package com.lorverix.kadeai

import android.app.Application
import com.lorverix.kadeai.net.KadeClient
import com.lorverix.kadeai.ui.MainAgent

class KadeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        KadeClient.init(this)
        MainAgent.init(KadeClient.prefs)
    }
}
