/*
 * Reads what an incoming intent asks to open and leaves the result in static fields for later
 * reads. Media intents become a serialized image or local-video protobuf in imageInfoBytes or
 * localVideoInfoBytes, built from MediaStore data via OpenFileUtils. Remote-video intents set
 * remoteVideoMode, remoteVideoId and remoteVideoTitle from extras. Each initializer runs its body
 * at most once while this object lives.
 */
package com.bravebex.intents

import android.content.Intent
import android.provider.MediaStore
import com.bravebex.basevr.utils.FdLog
import com.bravebex.local_video.LocalVideoSearchHandler
import com.bravebex.local_video.data.nano.LocalVideo
import com.bravebex.networking.pulse.services.data.ResourceModel
import com.google.protobuf.nano.CodedOutputByteBufferNano
import java.io.File

object IntentFilterHelper {
    /**
     * One flag per initializer, so the media and remote paths are guarded independently.
     */
    private var initMedia = false
    private var initRemote = false
    @JvmStatic
    var imageInfoBytes: ByteArray? = null
    @JvmStatic
    var localVideoInfoBytes: ByteArray? = null
    @JvmStatic
    var remoteVideoMode: Int = 0
    @JvmStatic
    var remoteVideoId: String? = null
    @JvmStatic
    var remoteVideoTitle: String = ""

    fun initializeMediaFilter(intent: Intent) {
        if (initMedia) return
        // The flag is set before any check, so a later call does nothing even if this one found
        // nothing to load.
        initMedia = true
        val type = intent.type ?: return
        // A substring test, so any subtype such as "image/jpeg" takes this branch.
        if (type.contains("image/")) {
            val external = intent.data ?: return
            val model = OpenFileUtils.getExternalImageModel(external, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ?: return
            // The buffer is sized to exactly serializedSize, and writeTo then fills the whole
            // array.
            imageInfoBytes = ByteArray(model.serializedSize)
            model.writeTo(CodedOutputByteBufferNano.newInstance(imageInfoBytes))
        } else if (type.contains("video/")) {
            val external = intent.data ?: return

            // Loaded in the listed order, before the metadata lookup below.
            arrayOf("c++_shared", "vlc", "vlcjni").forEach { System.loadLibrary(it) }
            // A video that isn't in the media index, or whose metadata can't be read, opens nothing.
            val videoModelPath = OpenFileUtils.getExternalVideoModel(external, MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ?: return
            FdLog.w("VLC ", videoModelPath)
            val handler = LocalVideoSearchHandler()
            val videoMetadata = handler.getVideoMetadataRequestEventSync(videoModelPath)
            val localVideoModel = LocalVideo.LocalVideoFileData().apply {
                path = videoModelPath
                // This return leaves initializeMediaFilter itself, not just the apply block, so
                // localVideoInfoBytes stays unset.
                metadata = videoMetadata ?: return
                folder = File(videoModelPath).parent
            }
            localVideoInfoBytes = ByteArray(localVideoModel.serializedSize)
            localVideoModel.writeTo(CodedOutputByteBufferNano.newInstance(localVideoInfoBytes))

        }
    }

    fun initializeRemoteVideoFilter(intent: Intent?) {
        if (initRemote) return
        initRemote = true
        if (intent != null && intent.hasExtra("resource_mode")) {
            val extras = intent.extras
            if (extras != null) {
                remoteVideoMode = extras.getInt("resource_mode")
                FdLog.d("Open video with mode $remoteVideoMode")
                // A parcel that cannot be read is only logged; the string extras below can still
                // supply the id and title.
                try {
                    val resourceModel = extras.getParcelable<ResourceModel>("resource_item")
                    if (resourceModel != null) {
                        remoteVideoId = resourceModel.schemeId
                        remoteVideoTitle = resourceModel.title
                    }
                } catch (e: Exception) {
                    FdLog.d("cannot read resourceModel")
                }
                // Explicit string extras win over the parcel's values; a missing key keeps the
                // earlier one, so a parcel title "A" with no "resource_title" stays "A".
                remoteVideoId = extras.getString("resource_scheme_id") ?: remoteVideoId
                remoteVideoTitle = extras.getString("resource_title") ?: remoteVideoTitle
            }
        }
    }
}
