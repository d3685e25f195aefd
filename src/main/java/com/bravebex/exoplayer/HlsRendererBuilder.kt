/*
 * Builds an HLS media source for ExoPlayerWrapper from a single playlist URL, loading over HTTP
 * with the given user agent.
 */
package com.bravebex.exoplayer

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class HlsRendererBuilder(
    override val context: Context,
    private val userAgent: String,
    private val url: String?
) : ExoPlayerWrapper.RendererBuilder {

    override fun buildMediaSource(): MediaSource {
        // http(s) goes through the user agent's HTTP source; file and content URIs are read directly.
        val dataSourceFactory = DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setUserAgent(userAgent))
        // A new source is created on every call, so each prepare starts again from the playlist at
        // url.
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
    }
}
