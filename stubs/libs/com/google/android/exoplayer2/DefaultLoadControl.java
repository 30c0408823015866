// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the default buffering control.
package com.google.android.exoplayer2;

/**
 * Has no behaviour, unlike ExoPlayer's, which decides how far ahead to buffer.
 */
public final class DefaultLoadControl implements LoadControl {
}
