/*
 * Checks the Context extensions for stored properties, manifest meta-data, asset reading and
 * string lookup against the Robolectric app. Properties of every supported type go into one
 * shared-preferences file and come back with their own type. Meta-data and string lookups fall
 * back to an empty string, while a missing asset throws.
 */
package com.bravebex.library

import android.os.Bundle
import com.bravebex.HostTest
import com.bravebex.main.R
import `in`.bravebex.launcher.checkMetaTag
import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.getStringOrEmpty
import `in`.bravebex.launcher.readFromAssets
import `in`.bravebex.launcher.setProperty
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContextExtensionsTest : HostTest() {
    @Test
    fun propertiesOfEachTypeInOwnFile() {
        // Before any write, each getter returns the default it was given, one getter per supported
        // type.
        val defaults = listOf(app.getProperty("s", "d"), app.getProperty("b", true), app.getProperty("i", 3), app.getProperty("l", 4L), app.getProperty("f", .5f))
        assertEquals(listOf("d", true, 3, 4L, .5f), defaults)
        app.setProperty("s", "v")
        app.setProperty("b", false)
        app.setProperty("i", 7)
        // 1 shl 40 is above the Int range, so the stored long has to keep all of its bits.
        app.setProperty("l", 1L shl 40)
        app.setProperty("f", 2.5f)
        val stored = mapOf("s" to "v", "b" to false, "i" to 7, "l" to (1L shl 40), "f" to 2.5f)
        // All five values sit in the single file com.bravebex.vr_preference, each under its own
        // key with its own type.
        assertEquals(stored, app.getSharedPreferences("com.bravebex.vr_preference", 0).all)
        val read = listOf(app.getProperty("s", "d"), app.getProperty("b", true), app.getProperty("i", 3), app.getProperty("l", 4L), app.getProperty("f", .5f))
        assertEquals(stored.values.toList(), read)
        // A default of a different type than the stored value yields that default. "s" holds a
        // String, so asking for it with 9 gives 9, and "i" and "f" behave the same way.
        assertEquals(listOf(9, "d", false), listOf(app.getProperty("s", 9), app.getProperty("i", "d"), app.getProperty("f", false)))
    }

    @Test
    fun metaTagsAssetsAndStrings() {
        // Before the meta-data bundle is set, a missing key reads as empty.
        assertEquals("", app.checkMetaTag("k"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("k", "v"); putInt("n", 1) }
        // Only string entries are returned: the integer under "n" and the absent "x" both read as
        // empty.
        assertEquals(listOf("v", "", ""), listOf("k", "n", "x").map { app.checkMetaTag(it) })
        // The framework's assets are in every app's AssetManager, on a device too.
        assertEquals("These binary protos", app.readFromAssets("geoid_map/README.md")!!.take(19))
        // A missing asset surfaces as IOException rather than null.
        assertThrows(IOException::class.java) { app.readFromAssets("missing.txt") }
        // Resource 0 and 0x7f7fffff both give an empty string instead of throwing.
        assertEquals(listOf("Bravebex VR", "", ""), listOf(R.string.app_name, 0, 0x7f7fffff).map { app.getStringOrEmpty(it) })
    }
}
