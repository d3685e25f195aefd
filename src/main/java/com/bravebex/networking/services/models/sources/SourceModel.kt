/*
 * Base for all parcelable source types, holding the id, name and shared display fields. It defines
 * one Parcel layout: type tag, id, name, url, image, description, then the notSafe flag, with
 * subclasses appending their own fields. SourceModel.CREATOR reads the tag and picks the subclass,
 * whose Parcel constructor reads id and name and then calls readFromParcel for the rest, so every
 * reader must match the write order field by field.
 */
package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

abstract class SourceModel(val id: String, val name: String) : Parcelable {
    var url = ""
    var image = ""
    var description = ""
    var notSafe = false
    abstract val type: String
    /**
     * Reads only the fields after id and name. Subclasses call super first so that their own
     * fields follow in write order.
     */
    protected open fun readFromParcel(parcel: Parcel) {
        with(parcel) {
            url = readString()!!
            image = readString()!!
            description = readString()!!
            // Any positive byte counts as true, mirroring the 1 or 0 written in writeToParcel.
            notSafe = readByte() > 0
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // The tag goes first so that CREATOR can choose the subclass before anything else is
            // read.
            writeString(type)
            writeString(id)
            writeString(name)
            writeString(url)
            writeString(image)
            writeString(description)
            writeByte((if (notSafe) 1 else 0).toByte())
        }
    }


    companion object {
        const val TYPE_UNSPECIFIED = "unspecified"
        const val TYPE_RSS = "rss"
        const val TYPE_FEED = "feed"
        const val TYPE_WEB_CRAWLER = "crawler"
        const val TYPE_BRAVEBEX = "bravebex"


        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
            object : Parcelable.Creator<SourceModel> {
                override fun createFromParcel(parcel: Parcel): SourceModel {
                    // A tag that matches no constant, or a null tag, throws
                    // IllegalArgumentException.
                    return when (val type = parcel.readString()) {
                        TYPE_UNSPECIFIED -> UnspecifiedSourceModel(parcel)
                        TYPE_RSS -> TextSourceModel(parcel)
                        TYPE_FEED -> FeedSourceModel(parcel)
                        TYPE_WEB_CRAWLER -> CrawlerSourceModel(parcel)
                        TYPE_BRAVEBEX -> BravebexSourceModel(parcel)
                        else -> {
                            throw IllegalArgumentException("unknown type of source $type")
                        }
                    }
                }

                override fun newArray(size: Int): Array<SourceModel?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two sources are equal only if they have the same runtime class and the same id. A
        // FeedSourceModel and a BravebexSourceModel with the same id are not equal. hashCode uses
        // id alone, which stays consistent with this.
        if (javaClass != other?.javaClass) return false

        other as SourceModel

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }


}
