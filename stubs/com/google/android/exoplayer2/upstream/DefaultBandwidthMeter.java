// Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter (written from the project's callers): nothing
// is downloaded here, so there is nothing to measure.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
