// Stand-in for ExoPlayer 2.9's DefaultLoadControl (written from the project's callers): the stand-
// in loads each medium whole, so there is nothing to control.
package com.google.android.exoplayer2;

/**
 * No buffering rules in this stub, unlike ExoPlayer's, which decides when loading continues.
 */
public class DefaultLoadControl implements LoadControl {
}
