/*
 * Builds one VpnController in onCreate and exposes it read-only to other code.
 */
package com.oblatro.app

import android.app.Application

class XyzApp : Application() {
    lateinit var vpn: VpnController
        private set

    override fun onCreate() {
        super.onCreate()
        vpn = VpnController(this)
    }
}
