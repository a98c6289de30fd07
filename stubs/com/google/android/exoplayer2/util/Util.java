// Stand-in for ExoPlayer 2.9's Util (written from the project's callers): SDK level, a user agent,
// and the stream type a file name implies.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** "<applicationName> (Linux; Android <release>)". */
    public static String getUserAgent(Context context, String applicationName) {
        // Omits the app version and library version that ExoPlayer's getUserAgent adds.
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    /** From a URI's last path segment: .mpd DASH, .ism/.isml (with /Manifest) smooth streaming, .m3u8 HLS, else other. */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || name.equals("manifest")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
