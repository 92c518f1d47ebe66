/*
 * Runs as a started service that, on every start command, registers a low-importance "vpn" channel
 * and goes foreground with an ongoing notification; it refuses binding, and START_STICKY has
 * Android restart it after it is killed.
 */
package com.oblatro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Keeps the app in the foreground while the VPN is connected. */
class TunnelWatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW)
        )
        val n = Notification.Builder(this, "vpn")
            .setContentTitle(getString(R.string.app_name)).setContentText("VPN connected")
            .setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build()
        // The fixed id 1 makes repeated starts replace one notification rather than add more.
        startForeground(1, n)
        return START_STICKY
    }
}
