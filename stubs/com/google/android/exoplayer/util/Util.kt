// Stand-in for ExoPlayer 1's util.Util (not served by any registry here): getUserAgent, handed on to ExoPlayer 2.19.1.
package com.google.android.exoplayer.util

import android.content.Context

object Util {
    fun getUserAgent(context: Context, applicationName: String): String =
        com.google.android.exoplayer2.util.Util.getUserAgent(context, applicationName)
}
