// Stand-in for ExoPlayer 1's TimeRange (not served by any registry here): the available range, in ms, that ExoPlayerWrapper reports.
package com.google.android.exoplayer

class TimeRange(val startTimeMs: Long, val endTimeMs: Long)
