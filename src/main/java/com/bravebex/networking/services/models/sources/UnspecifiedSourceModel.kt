/*
 * A source model whose type is always TYPE_UNSPECIFIED. It can be rebuilt from a parcel: CREATOR
 * first skips a leading type string, then the parcel constructor reads id and name.
 */
package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

class UnspecifiedSourceModel : SourceModel {
    /**
     * The next two strings must be non-null id and name, or !! throws. The same parcel, now
     * positioned after them, then goes to readFromParcel.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }
    constructor(id: String, name: String) : super(id, name) {}

    override val type: String
        get() = TYPE_UNSPECIFIED

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> = object : Parcelable.Creator<SourceModel> {
            override fun createFromParcel(parcel: Parcel): SourceModel {
                // Skip the type tag written ahead of the model data
                parcel.readString()
                return UnspecifiedSourceModel(parcel)
            }

            override fun newArray(size: Int): Array<SourceModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
