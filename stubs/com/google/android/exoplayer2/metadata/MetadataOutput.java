// Stand-in for ExoPlayer 2.9's MetadataOutput (written from the project's callers): an output type;
// the stand-in's media carry no metadata.
package com.google.android.exoplayer2.metadata;

/**
 * Lacks onMetadata.
 */
public interface MetadataOutput {
}
