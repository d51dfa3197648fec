package com.galvidex.mobile.hid

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.galvidex.mobile.R

/**
 * Foreground service that keeps the process (and so the Bluetooth HID link) alive in the background
 * while the keyboard is registered or connected; it only shows its notification.
 */
class HidForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.hid_fgs_channel), NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.hid_fgs_channel_desc) }
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.hid_fgs_title))
            .setContentText(getString(R.string.hid_fgs_body))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // Not restarted by the system: without the app there is no HID link to keep.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "hid_keyboard"
        private const val NOTIFICATION_ID = 4201

        @Volatile
        private var running = false

        fun startIfNeeded(app: Application) {
            if (running) return
            running = true
            ContextCompat.startForegroundService(app, Intent(app, HidForegroundService::class.java))
        }

        fun stop(app: Application) {
            if (!running) return
            running = false
            app.stopService(Intent(app, HidForegroundService::class.java))
        }
    }
}
