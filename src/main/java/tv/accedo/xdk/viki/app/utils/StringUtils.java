/*
 * Static helpers that turn values into display strings and colors: they format durations, parse
 * rgba color text into Android color ints, and map the "null" text and null strings to safe
 * values.
 */
package tv.accedo.xdk.viki.app.utils;

import android.graphics.Color;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link String} related stuff
 */

public class StringUtils {

    /**
     * Convert milliseconds to time (60000 -> 0:01:00)
     *
     * @param ms milliseconds
     * @return time in format h:mm:ss
     */
    public static String getTimestamp(long ms) {
        // Zero and negative durations both print as 0:00:00 instead of a negative clock.
        if (ms <= 0) {
            return "0:00:00";
        } else {
            // Minutes and seconds are what remains after removing whole hours and minutes; for
            // example, 3725000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, so
            // 1:02:05.
            return String.format("%d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
            );
        }
    }

    /**
     * Parses text like "rgba(255, 0, 0, 0.5)" into an ARGB int, with 0-255 channels and a 0-1
     * alpha; that example becomes #7fff0000. Non-numeric parts throw NumberFormatException, and
     * fewer than four parts throw ArrayIndexOutOfBoundsException.
     */
    public static int getHex(String rgba) {
        String removeSpaces = rgba.replace(" ", "");
        String removeRgbaPrefix = removeSpaces.replace("rgba(", "");
        String removeRgbaSuffix = removeRgbaPrefix.replace(")", "");
        String[] rgbaStr = removeRgbaSuffix.split(",");

        String red = addLeadingZero(Integer.toHexString(Integer.parseInt(rgbaStr[0])));
        String green = addLeadingZero(Integer.toHexString(Integer.parseInt(rgbaStr[1])));
        String blue = addLeadingZero(Integer.toHexString(Integer.parseInt(rgbaStr[2])));
        // Alpha is scaled from a fraction to 0-255, and the int cast truncates it: 0.5*255=127.5
        // becomes 127, which is 7f.
        String alpha = addLeadingZero(Integer.toHexString((int) (Float.parseFloat(rgbaStr[3]) * 255)));
        return Color.parseColor(String.format("#%s%s%s%s", alpha, red, green, blue));
    }

    /**
     * Pads single hex digits so that each channel fills two characters of the color string.
     */
    private static String addLeadingZero(String str) {
        return (str.length() < 2) ? String.format("0%s", str) : str;
    }

    public static JSONObject jsonOrNull(String input) throws JSONException {
        // Only the exact text "null" maps to null; any other text goes to the JSONObject
        // constructor, which throws JSONException on malformed input.
        if (input.equals("null")) {
            return null;
        } else {
            return new JSONObject(input);
        }
    }

    /**
     * Returns the given string, or an empty string if it is null
     * @param input string to check
     * @return empty string if it is null
     */
    public static String nonNull(String input){
        return (input == null) ? "" : input;
    }

}
