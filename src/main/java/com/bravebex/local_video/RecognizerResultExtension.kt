/*
 * Converts a RecognizerResult to protobuf nano bytes and back. toByteArray sizes the array to
 * serializedSize, and a null result yields an empty array. Parsing malformed bytes throws
 * InvalidProtocolBufferNanoException.
 */
package com.bravebex.local_video

import com.bravebex.local_video.data.nano.LocalVideo
import com.google.protobuf.nano.CodedOutputByteBufferNano
import com.google.protobuf.nano.InvalidProtocolBufferNanoException

fun LocalVideo.RecognizerResult?.toByteArray(): ByteArray {
    val resultList = ByteArray(this?.serializedSize ?: 0)
    this?.writeTo(CodedOutputByteBufferNano.newInstance(resultList))
    return resultList
}

@Throws(InvalidProtocolBufferNanoException::class)
fun ByteArray.toRecognizerResult(): LocalVideo.RecognizerResult =
        LocalVideo.RecognizerResult.parseFrom(this)
