// Stand-in for the Unity player's activity (the host program, not rebuilt here): a plain activity whose content is
// an empty view standing for the Unity player; the keys that reach it go to that view.
package com.bravebex.vr

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

open class UnityPlayerActivity : Activity() {
    protected lateinit var mUnityPlayer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mUnityPlayer = FrameLayout(this)
        setContentView(mUnityPlayer)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = mUnityPlayer.dispatchKeyEvent(event)
}
