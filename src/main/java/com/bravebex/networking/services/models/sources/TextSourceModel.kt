/*
 * Models an RSS source, which adds an rssUrl string after the SourceModel base fields in the
 * Parcel and reads it back last.
 */
package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

class TextSourceModel(id: String, name: String) : SourceModel(id, name) {
    var rssUrl: String = ""

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // Must stay the last read, to match writeToParcel, which appends rssUrl after the base
        // fields.
        rssUrl = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(rssUrl)
    }

    override val type: String
        get() = TYPE_RSS

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
                object : Parcelable.Creator<SourceModel> {
                    override fun createFromParcel(parcel: Parcel): SourceModel {
                        // Skips the type tag so that the constructor starts reading at id.
                        parcel.readString()
                        return TextSourceModel(parcel)
                    }

                    override fun newArray(size: Int): Array<SourceModel?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
