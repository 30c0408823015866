// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a debug text view updater.
package com.google.android.exoplayer2.ui;

public final class DebugTextViewHelper {

    private DebugTextViewHelper() {
    }
}
