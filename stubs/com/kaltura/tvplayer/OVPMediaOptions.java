// Stand-in for the Kaltura SDK's OVPMediaOptions, written from MainActivity's callers: the entry to
// load and where to start, in seconds.
package com.kaltura.tvplayer;

public class OVPMediaOptions {
    public String entryId;
    public long startPosition;
}
