/*
 * Extension helpers for Android windows, views, search fields, text, streams, points and animator
 * sets, shared by the app's screens. Visibility helpers map a Boolean onto VISIBLE, INVISIBLE or
 * GONE, and setAnimatedVisible uses them around an alpha fade. The search helpers locate the inner
 * text field by its resource id and build the hint as a spannable string with an icon placed in
 * front.
 */
package com.bravebex.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.graphics.PointF
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream

/*
    Window
 */

inline fun Window.setFullscreen() {
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

    // The flag value is passed as both value and mask, so only the translucent status bar bit
    // changes and other window flags are kept.
    setFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
    )
}


/*
    View
 */

inline fun View?.setInvisible(isInvisible: Boolean) {
    this?.visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
}

inline fun View?.setVisible(isVisible: Boolean) {
    this?.visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * A null receiver yields false, because null never equals VISIBLE.
 */
inline fun View?.isVisible() = this?.visibility == View.VISIBLE

inline fun View.setAnimatedVisible(
    isVisible: Boolean,
    fromStart: Boolean = false,
    duration: Long = 200L
) {
    val needAlpha = if (isVisible) 1f else 0f
    // When the view already matches the target state, nothing happens, so repeated calls do not
    // restart the fade.
    val needVisibility = this.isVisible() != isVisible
    if (needVisibility) {
        val animationStartAlpha = if (isVisible) 0f else 1f

        // Without fromStart, a GONE view fading in stays hidden until the end action, and then
        // appears at full alpha.
        if (fromStart) {
            alpha = animationStartAlpha
            setVisible(true)
        }

        animate()?.run {
            alpha(needAlpha)
            setDuration(duration)
            // Visibility is committed only after the fade, so a hidden view ends as GONE rather
            // than transparent but still taking space.
            withEndAction {
                setVisible(isVisible)
                alpha = needAlpha
            }
            start()
        }
    }
}

fun View.centerCoords(): PointF {
    // width is an Int, so the half uses integer division: with x = 10f and width = 101, the result
    // is 60f.
    return PointF(x + width / 2, y + height / 2)
}

fun View.bottomCoords(): PointF {
    return PointF(x + width / 2, y + height)
}

/*
    SearchView
 */

inline fun SearchView.setSearchHintIcon(@DrawableRes iconRes: Int) {
    // Set icon for search view hint
    val iconSize =
        (findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete).textSize * 1.25
    // The icon is 1.25 times the field's text size, so 16px text gives a 20px square icon.
    val drawable = ContextCompat.getDrawable(context, iconRes)?.let {
        it.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
        it
    }
    val image = ImageSpan(drawable)
    val spannable = SpannableStringBuilder("   ")
    // The icon covers only the middle of three spaces, which leaves a gap on each side of it. Each
    // call prepends another icon to the existing hint.
    spannable.setSpan(image, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.append(queryHint)
    queryHint = spannable
}

inline fun SearchView.setSearchTextSize(textSize: Float) {
    (findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
}

inline fun SearchView.setSearchTextSizeAndHintIcon(
    textSize: Float,
    iconSize: Float,
    @DrawableRes iconRes: Int
) {
    (findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    val drawable = ContextCompat.getDrawable(context, iconRes)?.let {
        it.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
        it
    }
    val image = ImageSpan(drawable)
    val spannable = SpannableStringBuilder("   ")
    spannable.setSpan(image, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.append(queryHint)
    queryHint = spannable
}

/*
    TextView
*/

inline fun TextView.setTextOrHide(text: String?) {
    // Both null and "" hide the view with GONE.
    if (text == null || text.isEmpty()) {
        setVisible(false)
    } else {
        setVisible(true)
        setText(text)
    }
}

/*
    String
 */

inline fun String.safetySubstring(range: IntRange): String {
    // "hello".safetySubstring(1..3) gives "ell", but 1..5 fails because length 5 is not greater
    // than 5, and the whole string comes back.
    return if (isNotEmpty() && !range.isEmpty() && length > range.last) {
        substring(range)
    } else {
        this
    }
}

inline fun String.safetySubstring(start: Int, end: Int): String {
    // end is exclusive: "hello" with (1, 3) gives "el", and (3, 3) returns "hello" unchanged.
    return if (isNotEmpty() && start >= 0 && start < end && length >= end) {
        substring(start, end)
    } else {
        this
    }
}

/*
    InputStream
 */

inline fun InputStream.safetyRead(): String? {
    return try {
        // use closes the stream even if reading fails. The text is decoded as UTF-8, which is
        // Kotlin's default, and an IOException yields null.
        bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}

inline fun PointF.delta(other: PointF): PointF {
    return PointF(x - other.x, y - other.y)
}

/*
    Animation
 */

inline fun AnimatorSet.repeatInfinite() {
    addListener(object : AnimatorListenerAdapter() {
        var isCanceled = false

        val repeatAnimationTask = Runnable {
            this@repeatInfinite.start()
        }

        // Android calls onAnimationEnd after a cancel as well, and the flag is set before that
        // call, so a cancelled set is not restarted.
        override fun onAnimationEnd(animation: Animator?) {
            if (!isCanceled) {
                Handler().post(repeatAnimationTask)
            }
            super.onAnimationEnd(animation)
        }

        override fun onAnimationCancel(animation: Animator?) {
            // The flag is never reset, so this listener won't repeat the set again even if it is
            // started later.
            isCanceled = true
            Handler().removeCallbacks(repeatAnimationTask)
            super.onAnimationCancel(animation)
        }
    })
}
