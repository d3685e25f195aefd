/*
 * Models a source that is crawled from a URL with a schema string, plus flags for crawling
 * problems and required authentication, and carries it across Parcel boundaries. Its fields are
 * appended after the SourceModel base fields on write. The Parcel constructor takes id and name,
 * then calls readFromParcel, which reads the fields back in that same order.
 */
package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

open class CrawlerSourceModel(
        id: String,
        name: String,
        var crawlingUrl: String = "",
        var crawlingSchema: String = ""
) : SourceModel(id, name) {


    var hasCrawlingProblem: Boolean = false

    var requiresAuth: Boolean = false

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        with(parcel) {
            crawlingUrl = readString()!!
            crawlingSchema = readString()!!
            // Booleans travel as one byte each, and any positive byte reads as true.
            hasCrawlingProblem = readByte() > 0
            requiresAuth = readByte() > 0

        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        with(parcel) {
            writeString(crawlingUrl)
            writeString(crawlingSchema)
            writeByte((if (hasCrawlingProblem) 1 else 0).toByte())
            writeByte((if (requiresAuth) 1 else 0).toByte())
        }
    }

    /**
     * Formats input crawling schema string: strips surrounding quotes
     * and removes backslashes
     * param @inputSchema - json string that will be formatted
     * return formatted json string
     */
    private fun formatSchema(inputSchema: String): String {
        // Only a leading quote is checked, and when it is present both the first and last
        // characters are dropped. Every backslash is then removed, so a quoted string holding
        // {\"a\":1} becomes {"a":1}.
        var schema = inputSchema
        if (schema.startsWith("\"")) {
            schema = schema.substring(1, schema.length - 1)
        }
        schema = schema.replace("\\", "")
        return schema
    }

    override val type: String
        get() = TYPE_WEB_CRAWLER


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
                object : Parcelable.Creator<SourceModel> {
                    override fun createFromParcel(parcel: Parcel): SourceModel {
                        // Skips the type tag first, since the constructor expects id next.
                        parcel.readString()
                        return CrawlerSourceModel(parcel)
                    }

                    override fun newArray(size: Int): Array<SourceModel?> {
                        return arrayOfNulls(size)
                    }
                }


        private val TAG = CrawlerSourceModel::class.java
                .simpleName
    }
}
