// Stand-in for ExoPlayer 1's chunk.Format (not served by any registry here): carries ExoPlayer 2.19.1's Format of a loaded or enabled track.
package com.google.android.exoplayer.chunk

class Format(val format: com.google.android.exoplayer2.Format)
