/*
 * Base for the VR player activities: each instance records itself as the app's current activity
 * when constructed, applies media intent filtering after the parent's onCreate, and handles the
 * volume keys itself by stepping the music stream without a sound or vibration.
 */
package com.bravebex.vr

import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import com.bravebex.android_core.volume.VolumeManager
import com.bravebex.application.ApplicationConfiguration
import com.bravebex.intents.IntentFilterHelper

open class GooglevrUnityPlayerActivity : UnityPlayerActivity() {

    init {
        ApplicationConfiguration.currentActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IntentFilterHelper.initializeMediaFilter(intent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Branches on event.keyCode, not the parameter; returning true consumes the volume keys so
        // the parent never handles them.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                VolumeManager.audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                )
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                VolumeManager.audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                )
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
