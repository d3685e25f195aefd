/*
 * Carries a remote video's scheme id and title between components as a Parcelable. writeToParcel
 * writes schemeId and then title, and the Parcel constructor reads them back in that same order.
 * Either string reading back as null makes the constructor throw a NullPointerException through
 * !!.
 */
package com.bravebex.networking.pulse.services.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A remote video handed to the onboarding in the "resource_item" extra.
 */
class ResourceModel(val schemeId: String, val title: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(schemeId)
        dest.writeString(title)
    }

    companion object CREATOR : Parcelable.Creator<ResourceModel> {
        override fun createFromParcel(parcel: Parcel): ResourceModel {
            return ResourceModel(parcel)
        }

        override fun newArray(size: Int): Array<ResourceModel?> {
            return arrayOfNulls(size)
        }
    }
}
