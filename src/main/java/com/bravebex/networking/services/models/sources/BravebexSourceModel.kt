/*
 * Models a source whose content is fetched through a BravebexRequest, and carries it across Parcel
 * boundaries. On write, SourceModel.writeToParcel runs first and puts out the type tag, id, name
 * and shared fields, and the request is appended after them. Reading mirrors this: the Parcel
 * constructor takes id and name, and readFromParcel takes the rest in write order.
 */
package com.bravebex.networking.services.models.sources

import android.os.Parcel
import android.os.Parcelable

open class BravebexSourceModel(id: String, name: String) : SourceModel(id, name) {
    /**
     * When this is null, writeParcelable writes a null marker and readParcelable returns null, so
     * an unset request survives the round trip.
     */
    var contentRequest: BravebexRequest? = null

    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        with(parcel) {
            contentRequest = readParcelable<BravebexRequest>(BravebexRequest::class.java.classLoader)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        with(parcel) {
            writeParcelable(contentRequest, flags)
        }
    }

    override val type: String
        get() = TYPE_BRAVEBEX

    class BravebexRequest : Parcelable {
        val endpoint: String
        val plainQueryParams: HashMap<String, String> = HashMap()
        val compositeQueryParams: HashMap<String, HashMap<String, String>> = HashMap()

        constructor(endpoint: String) {
            this.endpoint = endpoint
        }

        /**
         * Reads in write order: endpoint, then the plain map, then the composite map, each as one
         * serialized HashMap.
         */
        constructor(parcel: Parcel) : this(parcel.readString()!!) {
            plainQueryParams.putAll(parcel.readSerializable() as HashMap<String, String>)
            compositeQueryParams.putAll(parcel.readSerializable() as HashMap<String, HashMap<String, String>>)
        }

        /**
         * Flattens the inner map for key into comma-separated pairs, leaving out the colon and
         * value when the value is empty. For example, {"a":"1","b":""} gives "a:1,b" or "b,a:1",
         * since HashMap order is not fixed. An absent key gives null, and an empty inner map gives
         * an empty string.
         */
        fun getStringifiedCompositeValue(key: String) : String? {
            val value = compositeQueryParams[key] ?: return null

            val result = StringBuilder()
            for((k, v) in value) {
                result.append(k)
                if(v.isNotEmpty()) {
                    result.append(COMPOSITE_KEY_VALUE_SEPARATOR).append(v)
                }
                result.append(COMPOSITE_PARAMS_SEPARATOR)
            }
            return result.removeSuffix(",").toString()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(endpoint)
                writeSerializable(plainQueryParams)
                writeSerializable(compositeQueryParams)
            }
        }

        companion object CREATOR : Parcelable.Creator<BravebexRequest> {
            private const val COMPOSITE_KEY_VALUE_SEPARATOR = ':'
            private const val COMPOSITE_PARAMS_SEPARATOR = ','

            override fun createFromParcel(parcel: Parcel): BravebexRequest {
                return BravebexRequest(parcel)
            }

            override fun newArray(size: Int): Array<BravebexRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
                object : Parcelable.Creator<SourceModel> {
                    override fun createFromParcel(parcel: Parcel): SourceModel {
                        // Skips the type tag that SourceModel.writeToParcel writes first, so the
                        // constructor starts reading at id.
                        parcel.readString()
                        return BravebexSourceModel(parcel)
                    }

                    override fun newArray(size: Int): Array<SourceModel?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
