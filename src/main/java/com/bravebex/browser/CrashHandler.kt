package com.bravebex.browser

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Started by the Gecko runtime when it crashes; logs what the runtime reports and stops.
 */
class CrashHandler : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        Log.e("CrashHandler", "Gecko crashed: " + extras?.keySet()?.joinToString { "$it=${extras.get(it)}" })
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
