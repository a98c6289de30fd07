// Stand-in for ExoPlayer 2.9's DefaultMediaSourceEventListener (written from the project's
// callers): a MediaSourceEventListener to subclass.
package com.google.android.exoplayer2.source;

public abstract class DefaultMediaSourceEventListener implements MediaSourceEventListener {
}
