/*
 * Static pass-throughs to android.util.Log; @JvmStatic lets Java callers write FdLog.d(...)
 * directly instead of going through the object's INSTANCE.
 */
package com.bravebex.basevr.utils

import android.util.Log

/**
 * The app's logger: writes to android.util.Log, under the given tag or the default one.
 */
object FdLog {
    /**
     * The tag used by every overload that takes no tag argument.
     */
    private const val TAG = "Bravebex"

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    /**
     * Logs the throwable's message together with its stack trace under the default tag.
     */
    @JvmStatic
    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message, throwable)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
