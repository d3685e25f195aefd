package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

/**
 * Uses the same parcel layout as BravebexSourceModel. Only the type tag differs, and that is what
 * sends SourceModel.CREATOR to this class.
 */
class FeedSourceModel(id: String, name: String) : BravebexSourceModel(id, name) {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    override val type: String
        get() = TYPE_FEED

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
                object : Parcelable.Creator<SourceModel> {
                    override fun createFromParcel(parcel: Parcel): SourceModel {
                        // Skips the type tag so the constructor starts reading at id.
                        parcel.readString()
                        return FeedSourceModel(parcel)
                    }

                    override fun newArray(size: Int): Array<SourceModel?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
