package com.bravebex.exoplayer

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class ExtractorRendererBuilder(
    override val context: Context,
    private val userAgent: String,
    private val videoUri: Uri,
    private val audioUri: Uri?
) : ExoPlayerWrapper.RendererBuilder {

    override fun buildMediaSource(): MediaSource {
        // http(s) goes through the user agent's HTTP source; file and content URIs are read directly.
        val dataSourceFactory = DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent(userAgent))
        val factory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val video = factory.createMediaSource(MediaItem.fromUri(videoUri))
        // The separate audio track is merged in, so both play on the video's timeline.
        return if (audioUri == null) video else MergingMediaSource(video, factory.createMediaSource(MediaItem.fromUri(audioUri)))
    }
}
