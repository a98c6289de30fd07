// Stand-in for ExoPlayer 2.9's C (written from the project's callers): constants the callers name
// (stream types as the XDK protocol mapping numbers them, audio = renderer type 1).
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {
    /** A time that is not set, e.g. a position that means "the window's default position". */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    /** The DRM system ids that identify the two schemes. */
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    public static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    private C() {
    }
}
