/*
 * Context extensions for typed storage in one app-private preferences file, plus helpers reading
 * manifest meta-data, assets and string resources. Every setter and getter goes through
 * getPrivateSharedPreferences, so a value saved by one setProperty overload is read back by the
 * same-typed getProperty under the same tag. Setters and getters catch any Exception and log it
 * under the receiver's class name, dropping the write or returning the default; readFromAssets
 * lets IOException reach its caller.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.util.Log
import androidx.annotation.StringRes
import com.bravebex.main.safetyRead
import java.io.IOException

/**
 * The file name is the package name plus "_preference", e.g. com.example.app gives
 * com.example.app_preference; MODE_PRIVATE limits it to the calling app.
 */
fun Context.getPrivateSharedPreferences(): SharedPreferences {
    return getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
}

fun Context.setProperty(tag: String, value: Boolean) {
    try {
        val editor = getPrivateSharedPreferences().edit()
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later getProperty sees the value but a disk failure is never reported here.
        editor.putBoolean(tag, value).apply()
        Log.d(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (ex: Exception) {
        Log.e(javaClass.simpleName, ex.toString())
    }

}

fun Context.setProperty(tag: String, value: Int) {
    try {
        val editor = getPrivateSharedPreferences().edit()
        editor.putInt(tag, value).apply()
        Log.d(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (ex: Exception) {
        Log.e(javaClass.simpleName, ex.toString())
    }
}

fun Context.setProperty(tag: String, value: Long) {
    try {
        val editor = getPrivateSharedPreferences().edit()
        editor.putLong(tag, value).apply()
        Log.d(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (ex: Exception) {
        Log.e(javaClass.simpleName, ex.toString())
    }
}

fun Context.setProperty(tag: String, value: Float) {
    try {
        val editor = getPrivateSharedPreferences().edit()
        editor.putFloat(tag, value).apply()
        Log.d(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (ex: Exception) {
        Log.e(javaClass.simpleName, ex.toString())
    }
}

/**
 * A put of another type under an existing tag replaces the old value: after setProperty("t", 5)
 * then setProperty("t", "x"), getProperty("t", 0) hits a ClassCastException and returns 0.
 */
fun Context.setProperty(tag: String, value: String) {
    try {
        val editor = getPrivateSharedPreferences().edit()
        editor.putString(tag, value).apply()
        Log.d(javaClass.simpleName, "setProperty: $value  $tag")
    } catch (ex: Exception) {
        Log.e(javaClass.simpleName, ex.toString())
    }
}

/**
 * A missing key returns defaultValue. Because the default is non-null, the !! does not fire then.
 * A key stored with another type throws ClassCastException, which is logged and yields the
 * default.
 */
fun Context.getProperty(tag: String, defaultValue: String): String {
    var res = defaultValue
    try {
        res = (getPrivateSharedPreferences().getString(tag, defaultValue))!!
        Log.d(javaClass.simpleName, "getProperty: $res  $tag")
    } catch (ex:        Exception) {
        Log.e(javaClass.simpleName,
            ex.toString())
    }
    return res
}

/**
 * Same fallback as the String version: a missing key or a mismatched stored type gives
 * defaultValue.
 */
fun Context.getProperty(tag: String, defaultValue: Boolean): Boolean {
    var res = defaultValue
    try {
        res = (getPrivateSharedPreferences().getBoolean(tag, defaultValue))
        Log.d(javaClass.simpleName, "getProperty: $res  $tag")
    } catch (ex:        Exception) {
        Log.e(javaClass.simpleName,
            ex.toString())
    }
    return res
}

/**
 * Example: an unwritten tag with default 3 returns 3; a tag saved via the Long setter makes getInt
 * throw ClassCastException, which is logged and also yields 3.
 */
fun Context.getProperty(tag: String, defaultValue: Int): Int {
    var res = defaultValue
    try {
        res = (getPrivateSharedPreferences().getInt(tag, defaultValue))
        Log.d(javaClass.simpleName, "getProperty: $res  $tag")
    } catch (ex:        Exception) {
        Log.e(javaClass.simpleName,
            ex.toString()) }
    return res
}

fun Context.getProperty(tag: String, defaultValue: Long): Long {
    var res = defaultValue
    try {
        res = (getPrivateSharedPreferences().getLong(tag, defaultValue))
        Log.d(javaClass.simpleName, "getProperty: $res  $tag")
    } catch (ex:        Exception) {
        Log.e(javaClass.simpleName,
            ex.toString()) }
    return res
}

fun Context.getProperty(tag: String, defaultValue: Float): Float {
    var res = defaultValue
    try {
        res = (getPrivateSharedPreferences().getFloat(tag, defaultValue))
        Log.d(javaClass.simpleName, "getProperty: $res  $tag")
    } catch (ex:        Exception) {
        Log.e(javaClass.simpleName,
            ex.toString()) }
    return res
}

/**
 * Returns value of manually added meta-data with given key
 * @param metaName Name of meta-data
 * @return Meta-data value, or an empty string if it can't be read
 */
fun Context.checkMetaTag(metaName: String): String {
    var value: String
    try {
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // metaData is null when the manifest declares no application meta-data; the getString call
        // below then throws the NullPointerException caught further down.
        val bundle = applicationInfo.metaData
        // Bundle.getString gives null for a missing key or a non-String value, such as a numeric
        // android:value stored as an integer, and both become the empty string.
        value = bundle.getString(metaName) ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        value = ""
        Log.e(javaClass.simpleName, "Failed to load meta-data, NameNotFound: " + e.message)
    } catch (e: NullPointerException) {
        value = ""
        Log.e(javaClass.simpleName, "Failed to load meta-data, NullPointer: " + e.message)
    }

    Log.d(javaClass.simpleName, "checkMetaTag: $metaName value: $value")
    return value
}

@Throws(IOException::class)
fun Context.readFromAssets(input: String): String? {
    // An absent asset makes assets.open throw IOException, which propagates as declared.
    return assets.open(input).safetyRead()
}

fun Context.getStringOrEmpty(@StringRes resourceId: Int): String {
    var s = ""
    // Resource id 0 is the null id, so it returns the empty string without a lookup or a log
    // entry.
    if (resourceId != 0) {
        try {
            s = this.getString(resourceId)
        } catch (e: Resources.NotFoundException) {
            Log.e(javaClass.simpleName, "getStringOrEmpty, resourceId $resourceId", e)
        }
    }
    return s
}
