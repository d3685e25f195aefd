/*
 * Serializes a list of AppItem entries into protobuf nano bytes by wrapping them in one
 * AppItemList message.
 */
package com.bravebex.external_applications

import com.bravebex.external_applications.nano.ExternalApplications
import com.google.protobuf.nano.CodedOutputByteBufferNano

fun List<ExternalApplications.AppItem>.toByteArray(): ByteArray {
    val outList = ExternalApplications.AppItemList()
    outList.list = this.toTypedArray()
    // The buffer is sized to exactly serializedSize, so writeTo fills it completely.
    val arr = ByteArray(outList.serializedSize)
    outList.writeTo(CodedOutputByteBufferNano.newInstance(arr))
    return arr
}
