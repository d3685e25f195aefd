/*
 * Exposes the music stream volume as a 0..1 fraction of its maximum, via an audio manager taken
 * lazily from ApplicationConfiguration.currentActivity, which must be set before first use.
 */
package com.bravebex.android_core.volume

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.annotation.MainThread
import com.bravebex.application.ApplicationConfiguration

@MainThread
object VolumeManager {
    private val activity: Activity by lazy { ApplicationConfiguration.currentActivity }
    val audioManager: AudioManager by lazy { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val maxVolume: Float by lazy { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() }

    /**
     * The setter truncates: with a maximum of 15, a value of 0.5 sets index 7; flag 0 shows no
     * system volume UI.
     */
    @JvmStatic
    var volume: Float
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume
        set(value) = audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * value).toInt(), 0)
}
