/*
 * Holds a native library name and loads it either by name or from a file in a directory. Either
 * way it reports success as a Boolean instead of throwing link errors. Equality and hashing use
 * only the name.
 */
package com.bravebex.application.loading

import android.annotation.SuppressLint
import com.bravebex.basevr.utils.FdLog
import java.io.File

class RemoteLibrary(val name: String) {
    /**
     * For example, the name vlc gives the filename libvlc.so.
     */
    val filename: String
        get() = "lib$name.so"

    fun load(): Boolean {
        try {
            System.loadLibrary(name)
            return true
        } catch (e: Error) {
            return false
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    fun load(directory: File): Boolean {
        try {
            val library = File(directory, filename)

            FdLog.d("Load", library.absolutePath)
            // A missing file returns false without System.load ever being called.
            if (library.exists()) {
                System.load(library.absolutePath)
            } else {
                return false
            }

            return true
        } catch (e: Error) {
            return false
        }
    }

    override fun equals(other: Any?): Boolean {
        // Null or any other type gives null here, which never equals the non-null name, so the
        // result is false.
        val otherLibrary = other as? RemoteLibrary
        return otherLibrary?.name == name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }
}
