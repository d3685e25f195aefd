/*
 * Turns an HTML string into styled text, either kept as a Spanned or flattened to a plain String,
 * using the flag-taking Html.fromHtml on Android N and later and the deprecated one-argument form
 * before that.
 */
package com.bravebex.infrastructure.tools

import android.os.Build
import android.text.Html
import android.text.Spanned

class HtmlUtils {
    companion object {
        fun fromHtmlToString(source: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Legacy mode separates block elements with blank lines, matching the older
                // overload's output.
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(source).toString()
            }
        }

        fun fromHtmlToSpanned(source: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(source)
            }
        }
    }
}
